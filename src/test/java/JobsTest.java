/*
 * Each test starts a new emulated phone, either on its first alert or already logged in with the
 * default password, and walks the menus by list row index and soft key label as a user would. It
 * then checks screen titles and alert texts, or reads a record store back with Phone.records.
 * Stored operations read "account||yy/mm/dd||amount||description", where a debit is stored
 * negative and a credit positive. A Phone must be logged in before any menu is picked, and each
 * helper leaves it on the main menu so steps can follow one another. The report and assertLocked
 * helpers read the screen a step leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of MiniHesabdarMidlet, each run in MicroEmulator as a user would reach it, then the
 * rules they rest on.
 */
public class JobsTest
{
 /**
  * These texts are compared verbatim with titles and alert strings, so any change to the program's
  * wording must be made here too.
  */
 static final String NOTICE="\u0627\u0637\u0644\u0627\u0639\u064a\u0647";
 static final String WRONG_PASSWORD="\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.";
 static final String ABOUT="\u062f\u0631\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647";
 static final String NAME_NEEDED="\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f!";
 static final String NAME_EXISTS="\u0627\u064a\u0646 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f!";
 static final String INCOMPLETE="\u062f\u0627\u062f\u0647 \u0647\u0627 \u0646\u0627\u0642\u0635 \u0627\u0633\u062a!";
 static final String TOTAL="\u062c\u0645\u0639 \u06a9\u0644";
 static final String WRONG_ACTIVATION_CODE="\u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.";
 /**
  * These are store names for Phone.records, which opens with create set to true, so a misspelt
  * name gives an empty list rather than an error.
  */
 static final String ACCOUNTS="TarafHesab";
 static final String OPERATIONS="AmalyatRoozaneh";

 @Test
 public void startAndLogIn()
 {
  // The first screen is the notice alert, and dismissing it leads to login.
  Phone phone=Phone.start();
  assertEquals(NOTICE,phone.current().getTitle());
  assertEquals(Phone.LOGIN,phone.dismiss().getTitle());

  // A wrong password brings an alert and then the login form again, so retyping into item 0 works.
  phone.type(0,"1234");
  phone.press("OK");
  assertEquals(Phone.LOGIN,phone.expectAlert(WRONG_PASSWORD).getTitle());
  // An empty password is rejected the same way.
  phone.type(0,"");
  phone.press("OK");
  phone.expectAlert(WRONG_PASSWORD);

  phone.type(0,"0000");
  assertEquals(Phone.MAIN_MENU,phone.press("OK").getTitle());
 }

 @Test
 public void about()
 {
  Phone phone=Phone.loggedIn();
  // Phone.press sends About as a HELP command and Back as a BACK command.
  assertEquals(ABOUT,phone.press("About").getTitle());
  assertEquals(Phone.MAIN_MENU,phone.press("Back").getTitle());
 }

 @Test
 public void newAccount() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  // The account record holds the bare name and nothing more.
  assertEquals(Arrays.asList("Ali"),Phone.records(ACCOUNTS));
 }

 @Test
 public void editAccountRenamesItsOperations() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  // Row 0 of the main menu is accounts, and row 1 of that menu is edit (0 is new, 2 is delete).
  phone.pick(0,1);
  phone.pick("Ali");
  phone.type(0,"Reza");
  phone.press("Save");
  phone.expectAlert(Phone.SAVED);
  assertEquals(Arrays.asList("Reza"),Phone.records(ACCOUNTS));
  // The rename reaches the operation's account field too. The date is padded: day "5" and month
  // "3" become "86/03/05", and the debit of 500 is stored as -500.
  assertEquals(Arrays.asList("Reza||86/03/05||-500||rent"),Phone.records(OPERATIONS));
 }

 @Test
 public void deleteAccountDeletesItsOperations() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addAccount("Bob");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  phone.addOperation("Bob","6","3","86","200",false,"loan");
  phone.pick(0,2);
  phone.pick("Ali");
  // An alert comes up after the account is picked, and it is dismissed before Del is pressed.
  phone.dismiss();
  phone.press("Del");
  phone.expectAlert(Phone.DELETED);
  assertEquals(Arrays.asList("Bob"),Phone.records(ACCOUNTS));
  // Only Bob's credit of 200 survives, stored positive.
  assertEquals(Arrays.asList("Bob||86/03/06||200||loan"),Phone.records(OPERATIONS));
 }

 @Test
 public void newOperation() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  assertEquals(Arrays.asList("Ali||86/03/05||-500||rent"),Phone.records(OPERATIONS));

  // Operation form items: 1 day, 2 month, 3 year, 4 amount, 5 the debit/credit choice, 6
  // description.
  phone.pick(1,0);
  phone.pick("Ali");
  phone.type(1,"6");
  phone.type(2,"3");
  phone.type(3,"86");
  // A numeric field takes a lone minus sign, which is no number.
  phone.type(4,"-");
  phone.press("Save");
  // The failed save shows the error alert and leaves the store as it was.
  phone.expectAlert(Phone.ERROR);
  assertEquals(Arrays.asList("Ali||86/03/05||-500||rent"),Phone.records(OPERATIONS));
 }

 @Test
 public void editOperation() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  // Edit, then the first account, then its first operation.
  phone.pick(1,1,0,0);
  phone.type(4,"700");
  // Choice index 1 is credit, so the amount is stored as a positive 700.
  phone.choose(5,1);
  phone.press("Save");
  phone.expectAlert(Phone.SAVED);
  assertEquals(Arrays.asList("Ali||86/03/05||700||rent"),Phone.records(OPERATIONS));
 }

 @Test
 public void deleteOperation() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  // Row 2 of the operations menu is delete, then the first account and its first operation.
  phone.pick(1,2,0,0);
  phone.press("Del");
  phone.expectAlert(Phone.DELETED);
  assertTrue(Phone.records(OPERATIONS).isEmpty());
 }

 @Test
 public void debtorsReport()
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addAccount("Bob");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  phone.addOperation("Ali","6","3","86","200",false,"back");
  phone.addOperation("Bob","7","3","86","100",true,"tea");
  phone.pick(2,0);
  // Ali nets 500 debit minus 200 credit, giving 300; Bob has 100; the total line is 300+100=400.
  assertEquals(Arrays.asList("Ali =300","Bob =100",TOTAL+" =400"),report(phone));
 }

 @Test
 public void creditorsReport()
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addAccount("Bob");
  phone.addOperation("Ali","5","3","86","300",false,"loan");
  phone.addOperation("Bob","7","3","86","100",true,"tea");
  phone.pick(2,1);
  // Only the net credit of Ali shows; Bob's debit of 100 belongs to the other report.
  assertEquals(Arrays.asList("Ali =300",TOTAL+" =300"),report(phone));
 }

 @Test
 public void smsOfAReportIsLocked()
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  phone.addOperation("Ali","5","3","86","500",true,"rent");
  phone.pick(2,0);
  phone.press("SMS");
  phone.expectAlert(Phone.NOT_ACTIVATED_FEATURE);
 }

 @Test
 public void advancedReportIsLocked()
 {
  // pick returns the screen after the last pick, here the alert.
  assertLocked(Phone.loggedIn().pick(2,2));
 }

 @Test
 public void changePasswordIsLocked()
 {
  assertLocked(Phone.loggedIn().pick(3,0));
 }

 @Test
 public void deleteDataIsLocked()
 {
  assertLocked(Phone.loggedIn().pick(3,1));
 }

 @Test
 public void sendDataIsLocked()
 {
  assertLocked(Phone.loggedIn().pick(3,2));
 }

 @Test
 public void wrongActivationCode() throws Exception
 {
  Phone phone=Phone.loggedIn();
  // Main menu row 4 opens the activation form. Item 0 shows the serial and item 1 takes the code.
  Form form=(Form)phone.pick(4);
  String serial=((StringItem)form.get(0)).getText();
  // The serial is a zero, then three groups of four digits, for example 0-1234-5678-9012.
  assertTrue(serial.matches("0-\\d{4}-\\d{4}-\\d{4}"));
  // The serial is also kept in the Setting store under the prefix "SSerial||".
  assertTrue(Phone.records("Setting").contains("SSerial||"+serial));
  phone.type(1,"1111-2222-3333");
  phone.press("OK");
  // After a wrong code, the very same form object comes back.
  assertEquals(form,phone.expectAlert(WRONG_ACTIVATION_CODE));
 }

 @Test
 public void exit()
 {
  Phone phone=Phone.loggedIn();
  // The command goes to DisplayAccess directly rather than through press, so nothing waits for a
  // next screen.
  phone.display.commandAction(new Command("Exit",Command.EXIT,0),phone.current());
  assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MiniHesabdarMidlet);
 }

 @Test
 public void accountNamesMustBeGivenAndNew() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  // The new account form is submitted with its name left empty.
  phone.pick(0,0);
  phone.press("Save");
  phone.expectAlert(NAME_NEEDED);
  phone.type(0,"Ali");
  phone.press("Save");
  phone.expectAlert(NAME_EXISTS);
  // Neither rejected save added a record.
  assertEquals(Arrays.asList("Ali"),Phone.records(ACCOUNTS));
 }

 @Test
 public void operationWithAMissingFieldIsNotStored() throws Exception
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  // The account is picked by index, since Ali is the only row; the day field is left empty.
  phone.pick(1,0,0);
  phone.type(2,"3");
  phone.type(3,"86");
  phone.type(4,"500");
  phone.press("Save");
  phone.expectAlert(INCOMPLETE);
  assertTrue(Phone.records(OPERATIONS).isEmpty());
 }

 @Test
 public void zeroBalanceIsInNeitherReport()
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Ali");
  // A debit and a credit of 100 cancel out, so Ali's balance is zero.
  phone.addOperation("Ali","5","3","86","100",true,"tea");
  phone.addOperation("Ali","6","3","86","100",false,"tea");
  phone.pick(2,0);
  assertTrue(report(phone).isEmpty());
  phone.press("Back");
  // Back returns to the reports list, and row 1 there is the creditors report.
  phone.pick(1);
  assertTrue(report(phone).isEmpty());
 }

 /** The report form's lines as "label text", the separator left out, the accounts sorted. */
 static Vector<String> report(Phone phone)
 {
  Form form=(Form)phone.current();
  Vector<String> lines=new Vector<String>();
  for (int i=0;i<form.size();i++)
  {
   StringItem item=(StringItem)form.get(i);
   // Items whose text is null are skipped.
   if (item.getText()!=null)
    lines.addElement(item.getLabel()+" "+item.getText());
  }
  // Every line but the last is sorted, because accounts come in no fixed order and the total is
  // always last. For example, ["Bob =100","Ali =300","T =400"] becomes ["Ali =300","Bob =100","T
  // =400"]. The guard keeps an empty report from asking for subList(0,-1).
  if (lines.size()>1)
   Collections.sort(lines.subList(0,lines.size()-1));
  return lines;
 }

 static void assertLocked(Displayable screen)
 {
  // A screen that is not an Alert fails here with a ClassCastException.
  assertEquals(Phone.NOT_ACTIVATED_FEATURE,((Alert)screen).getString());
 }
}
