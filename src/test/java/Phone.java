import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives MiniHesabdarMidlet in MicroEmulator Headless as a user would: soft keys and list picks go
 * through the emulator's DisplayAccess, and each step waits for the screen it leads to. Every start
 * is a new phone with an empty in-memory record store.
 */
final class Phone
{
 static final String MAIN_MENU="\u0645\u0646\u0648\u064a \u0627\u0635\u0644\u064a";
 static final String LOGIN="\u0648\u0631\u0648\u062f \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647";
 static final String FEATURES="\u0627\u0645\u06a9\u0627\u0646\u0627\u062a";
 static final String SAVED="\u062f\u0627\u062f\u0647 \u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0630\u062e\u064a\u0631\u0647 \u0634\u062f.";
 static final String DELETED="\u062f\u0627\u062f\u0647 \u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062d\u0630\u0641 \u0634\u062f.";
 static final String ERROR="\u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0627\u0646\u062c\u0627\u0645 \u0627\u064a\u0646 \u0639\u0645\u0644 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a!";
 static final String NOT_ACTIVATED_FEATURE="\u0627\u064a\u0646 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u064a \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647\u060c \u0642\u0627\u0628\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u064a\u0633\u062a.";

 final DisplayAccess display;

 private Phone()
 {
  Headless.main(new String[]{"--rms","memory","--appclassloader","system","MiniHesabdarMidlet"});
  display=MIDletBridge.getMIDletAccess().getDisplayAccess();
 }

 /** A new phone on its first screen, the not-registered notice. */
 static Phone start()
 {
  Phone phone=new Phone();
  phone.waitFor(Alert.class);
  return phone;
 }

 /** A new phone logged in with the default password, on the main menu. */
 static Phone loggedIn()
 {
  Phone phone=start();
  phone.dismiss();
  phone.type(0,"0000");
  assertEquals(MAIN_MENU,phone.press("OK").getTitle());
  return phone;
 }

 Displayable current()
 {
  return display.getCurrent();
 }

 /** Waits until the screen differs from before, or fails. */
 Displayable changedFrom(Displayable before,long millis)
 {
  long end=System.currentTimeMillis()+millis;
  while (current()==before || current()==null)
  {
   assertTrue("the screen did not change",System.currentTimeMillis()<end);
   sleep(20);
  }
  return current();
 }

 Displayable waitFor(Class<?> type)
 {
  long end=System.currentTimeMillis()+30000;
  while (!type.isInstance(current()))
  {
   assertTrue("no "+type.getSimpleName()+" came up",System.currentTimeMillis()<end);
   sleep(20);
  }
  return current();
 }

 /** Presses the soft key with this label, typed as the MIDlet types it. */
 Displayable press(String label)
 {
  int type=Command.OK;
  if (label.equals("Back")) type=Command.BACK;
  if (label.equals("Exit")) type=Command.EXIT;
  if (label.equals("About")) type=Command.HELP;
  if (label.equals("Cancel")) type=Command.CANCEL;
  return press(new Command(label,type,1));
 }

 Displayable press(Command command)
 {
  Displayable before=current();
  display.commandAction(command,before);
  return changedFrom(before,5000);
 }

 /** Picks the rows one list after another. */
 Displayable pick(int... rows)
 {
  for (int row:rows)
  {
   List list=(List)current();
   list.setSelectedIndex(row,true);
   press(List.SELECT_COMMAND);
  }
  return current();
 }

 /** Picks the row that reads text; records are listed in no fixed order. */
 Displayable pick(String text)
 {
  return pick(rows().indexOf(text));
 }

 /** Asserts the alert on screen says text, then dismisses it. */
 Displayable expectAlert(String text)
 {
  Alert alert=(Alert)waitFor(Alert.class);
  assertEquals(text,alert.getString());
  return dismiss();
 }

 Displayable dismiss()
 {
  return press(Alert.DISMISS_COMMAND);
 }

 void type(int item,String text)
 {
  ((TextField)((Form)current()).get(item)).setString(text);
 }

 void choose(int item,int index)
 {
  ((ChoiceGroup)((Form)current()).get(item)).setSelectedIndex(index,true);
 }

 /** main menu > accounts > new; back on the main menu. */
 void addAccount(String name)
 {
  pick(0,0);
  type(0,name);
  press("Save");
  expectAlert(SAVED);
  press("Back");
 }

 /** main menu > daily operations > new > account; back on the main menu. */
 void addOperation(String account,String day,String month,String year,String amount,boolean debit,String description)
 {
  pick(1,0);
  pick(account);
  type(1,day);
  type(2,month);
  type(3,year);
  type(4,amount);
  choose(5,debit ? 0 : 1);
  type(6,description);
  press("Save");
  expectAlert(SAVED);
  press("Back");
 }

 /** The rows of the list on screen. */
 Vector<String> rows()
 {
  List list=(List)current();
  Vector<String> rows=new Vector<String>();
  for (int i=0;i<list.size();i++)
   rows.addElement(list.getString(i));
  return rows;
 }

 /** The records of a store, as the program wrote them. */
 static Vector<String> records(String store) throws Exception
 {
  Vector<String> result=new Vector<String>();
  RecordStore records=RecordStore.openRecordStore(store,true);
  RecordEnumeration all=records.enumerateRecords(null,null,false);
  while (all.hasNextElement())
   result.addElement(new DataInputStream(new ByteArrayInputStream(all.nextRecord())).readUTF());
  all.destroy();
  records.closeRecordStore();
  return result;
 }

 static void sleep(long millis)
 {
  try
  {
   Thread.sleep(millis);
  }
  catch (InterruptedException e)
  {
   throw new RuntimeException(e);
  }
 }
}
