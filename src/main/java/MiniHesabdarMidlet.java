/*
 * Keeps a small ledger on the phone in three RMS record stores: names in TarafHesab, dated signed
 * amounts in AmalyatRoozaneh (negative for debit) and name||value pairs in Setting. Each record is
 * one writeUTF string whose fields are split on "||". Every screen is built fresh by a factory
 * method and reports back to commandAction, which dispatches on the command type and then on the
 * current screen's title, so titles act as screen identifiers in onListSelect, onFormOk and
 * getReturnScreen. The shared fields items and selectedIndex carry context from one screen to the
 * next: record IDs, RemoteDevice objects, report lines, a format code or a payload size. Scanning,
 * service search, sending, receiving and SMS run in helper objects while a worker thread running
 * run() waits on them, honours the cancelled flag and ends in handleTaskResult. Startup writes
 * default settings on the first run and compares the stored activation code with one computed from
 * the serial; the result gates some menu entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The same object is the listener for every screen and the body of each worker thread, so the
 * fields below are touched from both the UI thread and the worker.
 */
public class MiniHesabdarMidlet extends MIDlet implements CommandListener, Runnable
{
 /**
  * Stays null until the first startApp call, and startApp relies on that null to run its one-time
  * setup only once, even if the MIDlet is later resumed.
  */
 private Display display=null;
 /**
  * Its meaning depends on the active screen: a record ID for the edit and delete forms, a list
  * index for the device and delete-info lists, report format 1 or 2 for smsTextBox, and the
  * payload size while sending.
  */
 private int selectedIndex;
 /**
  * Tells run() which task to wait on and tells handleTaskResult how to read the outcome: 0 device
  * scan, 1 service search, 2 send, 3 receive, 4 SMS.
  */
 private int state;
 /**
  * Account name used to filter, rename or delete operations. During a transfer it is reused to
  * hold the URL from ServiceSearcher, which startSend passes to DataSender.
  */
 private String currentAccount;
 /**
  * Data behind the current list or report, kept in the same order as the list entries so a
  * selected index can be mapped back. Some methods replace the reference with another Vector
  * instead of refilling it.
  */
 private Vector items=new Vector();
 /**
  * Task objects for the four background steps. Each start method creates a fresh one, and run()
  * and handleTaskResult read it after it completes.
  */
 private DataReceiver receiveTask=null;
 private DataSender sendTask=null;
 private ServiceSearcher connectTask=null;
 private DeviceScanner discoverTask=null;
 /**
  * Thread running this object's run(). A new one is created for each task because a Java Thread
  * can be started only once.
  */
 private Thread worker=null;
 /**
  * Set on the UI thread by onCancelWait and polled by the worker in run(). It is volatile so the
  * worker sees the change without other synchronisation.
  */
 private volatile boolean cancelled;
 /**
  * Created by smsSendForm with the message text. sendSms fills in the address and port.
  */
 private SmsSender smsSender=null;
 /**
  * The text box from which the SMS form was opened, kept so that Back from the SMS form returns to
  * the same edited text.
  */
 private TextBox smsBox=null;
 /**
  * Set by checkActivation at startup or by a successful activateApp. While false, the activation
  * entry stays in the main menu and the advanced report and most feature items are blocked.
  */
 private boolean activated=false;
 /**
  * Report parameter form saved before the results are shown, so Back from the result screen
  * returns to the filled-in parameters instead of a new empty form.
  */
 private Form lastForm=null;

 /**
  * Clears per-screen context each time the main menu is built. items is emptied in place, so
  * whatever Vector it points to at that moment (device list, report lines) is emptied as well.
  */
 private void resetState()
 {
  currentAccount="";
  items.removeAllElements();

  receiveTask=null;
  sendTask=null;
  connectTask=null;
  discoverTask=null;
  worker=null;
  smsSender=null;
  smsBox=null;
  lastForm=null;
 }

 /**
  * Builds the reversed copy one char at a time: "1234" gives "4321", and an empty string gives "".
  */
 private static String reverseString(String theString)
 {
  String result="";
  for (int i=theString.length()-1;i>=0;i--)
  {
   result=result+theString.charAt(i);
  }
  return result;
 }

 /**
  * Builds a serial of the form 0-dddd-dddd-dddd from the clock by keeping the last four digits of
  * three linear transforms. The leading 0 is the serial type that computeActivationCode switches
  * on.
  */
 private static String generateSerial()
 {
  // Squaring the millisecond clock can overflow long and wrap, which is why the value is passed
  // through Math.abs below.
  long r1=System.currentTimeMillis()*System.currentTimeMillis();
  String r2="";
  String r3="";
  String r4="";

  r1=Math.abs(r1);

  r2=String.valueOf(r1*3+333);
  r3=String.valueOf(r1*5+555);
  r4=String.valueOf(r1*7+777);

  r2=r2.substring(r2.length()-4,r2.length()); //last four digit
  r3=r3.substring(r3.length()-4,r3.length()); //last four digit
  r4=r4.substring(r4.length()-4,r4.length()); //last four digit

  // Example: with r1 equal to 1000 the three strings are 3333, 5555 and 7777, so the serial is
  // 0-3333-5555-7777.
  return "0-"+r2+"-"+r3+"-"+r4;
 }

 /**
  * Derives the expected activation code from a serial. The type before the first dash selects the
  * scheme, and only type 0 is handled, so any other type returns an empty string.
  */
 private String computeActivationCode(String serial)
 {
  String regCode="";

  String r1="";
  String r2="";
  String r3="";

  String b1="";
  String b2="";
  String b3="";
  String b4="";

  String f1="";
  String f2="";
  String f3="";

  // The serial needs three dashes here. Without them indexOf returns -1 and the substring calls
  // below throw.
  r1=serial.substring(0,serial.indexOf("-")); //read serial type
  r2=serial.substring(serial.indexOf("-")+1,serial.length()); //read other groups

  switch (Integer.parseInt(r1))
  {
   case 0: //serial type 0
    b1=r2.substring(0,r2.indexOf("-")); //first group
    r3=r2.substring(r2.indexOf("-")+1,r2.length()); //keep other groups
    b2=r3.substring(0,r3.indexOf("-")); //second group
    b3=r3.substring(r3.indexOf("-")+1,r3.length());

    // Each four-digit group is reversed and given a fixed two-digit suffix. For example, a first
    // group of 3333 becomes 333312, a six-digit number.
    b1=reverseString(b1);
    b2=reverseString(b2);
    b3=reverseString(b3);

    b1=b1+"12";
    b2=b2+"34";
    b3=b3+"56";

    f1=b1;
    f2=b2;
    f3=b3;

    // Output groups come from input groups two, three and one, in that order. Squares of six-digit
    // numbers can exceed the int range, so these products wrap in 32-bit arithmetic before the
    // constant is subtracted. The codes depend on that wrapping, and computing them in long could
    // give different results.
    b2=String.valueOf(Math.abs(Integer.parseInt(f2)*Integer.parseInt(f2)*17-165));
    b3=String.valueOf(Math.abs(Integer.parseInt(f3)*Integer.parseInt(f3)*63-818));
    b4=String.valueOf(Math.abs(Integer.parseInt(f1)*Integer.parseInt(f1)*74-149));

    // Only the last four digits of each absolute value are kept. When each value has at least four
    // digits, the code has the 14-character shape dddd-dddd-dddd, which matches the field length
    // on the activation form.
    b2=b2.substring(b2.length()-4,b2.length()); //last four digit
    b3=b3.substring(b3.length()-4,b3.length()); //last four digit
    b4=b4.substring(b4.length()-4,b4.length()); //last four digit

    regCode=b2+"-"+b3+"-"+b4;
    break;
  }
  return regCode;
 }

 /**
  * Warning shown over the login form at startup when activation is not confirmed. The FOREVER
  * timeout makes the user dismiss it.
  */
 private static Alert unregisteredAlert()
 {
  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u064a\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 <\u062b\u0628\u062a \u0646\u0634\u062f\u0647> \u0627\u0633\u062a \u0648 \u0628\u0647 \u0647\u0645\u064a\u0646 \u062f\u0644\u064a\u0644 \u0628\u0631\u062e\u064a \u0627\u0632 \u0642\u0633\u0645\u062a\u0647\u0627\u064a \u0622\u0646 \u0645\u062d\u062f\u0648\u062f \u0645\u064a \u0628\u0627\u0634\u062f. \u0628\u0631\u0627\u064a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u064a\u0634\u062a\u0631 \u0628\u0647 \u0642\u0633\u0645\u062a [\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647] \u0645\u0631\u0627\u062c\u0639\u0647 \u06a9\u0646\u064a\u062f.",null,AlertType.WARNING);
  theAlert.setTimeout(Alert.FOREVER);
  return theAlert;
 }

 /**
  * Shown instead of a feature screen while activated is false. No next screen is given, so after
  * dismissal the display returns to the screen that was current.
  */
 private static Alert inactiveFeatureAlert()
 {
  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u064a\u0646 \u0642\u0633\u0645\u062a \u0628\u0631\u0627\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u064a \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647\u060c \u0642\u0627\u0628\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u064a\u0633\u062a.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(Alert.FOREVER);
  return theAlert;
 }

 /**
  * Instruction text appended to the activation form below the serial and code fields.
  */
 private static String activationInstructions()
 {
  return "\n\u0628\u0631\u0627\u064a \u062f\u0631\u064a\u0627\u0641\u062a \u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a\u060c \u0645\u0628\u0644\u063a 5000 (\u067e\u0646\u062c \u0647\u0632\u0627\u0631) \u062a\u0648\u0645\u0627\u0646 \u0631\u0627 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u062d\u0633\u0627\u0628 \u0633\u064a\u0628\u0627 [0000000000000] (\u0642\u0627\u0628\u0644 \u067e\u0631\u062f\u0627\u062e\u062a \u062f\u0631 \u062a\u0645\u0627\u0645 \u0634\u0639\u0628 \u0628\u0627\u0646\u06a9 \u0645\u0644\u064a) \u0628\u0646\u0627\u0645 \u0633\u0627\u0645\u0627\u0646 \u0646\u0645\u0648\u0646\u0647 \u0648\u0627\u0631\u064a\u0632\u06a9\u0631\u062f\u0647 \u0648 \u0634\u0645\u0627\u0631\u0647 \u0631\u0633\u064a\u062f \u0628\u0627\u0646\u06a9\u064a \u0648 \u0633\u0631\u064a\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 [09000000000] \u0645\u0633\u064a\u062c \u06a9\u0646\u064a\u062f. \u067e\u0633 \u0627\u0632 \u0628\u0631\u0631\u0633\u064a\u060c \u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u062f\u0631 \u0627\u0633\u0631\u0639 \u0648\u0642\u062a \u0628\u0631\u0627\u064a \u0634\u0645\u0627 \u0645\u0633\u064a\u062c \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \n\u0628\u0631\u0627\u064a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u064a\u0634\u062a\u0631 \u0628\u0647 [www.app-site.example/mobile] \u0645\u0631\u0627\u062c\u0639\u0647 \u06a9\u0646\u064a\u062f.";
 }

 /**
  * Replaces every occurrence by searching again from the start after each replacement. toStr must
  * not contain fromStr and fromStr must not be empty, or the loop never ends. Example: replacing
  * "||" with "=" in "a||5" gives "a=5".
  */
 private static String replaceAll(String source,String fromStr,String toStr)
 {
  while (true)
  {
   int n=source.indexOf(fromStr);
   if (n==-1) break;
   source=source.substring(0,n)+toStr+source.substring(n+fromStr.length());
  }

  return source;
 }

 /**
  * Joins each element's toString with a newline after every element, the last one included. An
  * empty Vector gives an empty string.
  */
 private static String joinLines(Vector theVector)
 {
  String result="";
  for (int i=0;i<theVector.size();i++)
  {
   result=result+theVector.elementAt(i).toString()+"\n";
  }
  return result;
 }

 /**
  * Takes the third slash-separated part of a year/month/day string: "85/05/16" loses "85/" and
  * then "05/", leaving 16. Leading zeros are lost in the int.
  */
 private static int parseDay(String theDate)
 {
  theDate=theDate.substring(theDate.indexOf("/")+1,theDate.length()); //remove year
  //now we have 05/16 for example
  theDate=theDate.substring(theDate.indexOf("/")+1,theDate.length());
  return Integer.parseInt(theDate);
 }

 /**
  * Takes the middle part: "85/05/16" becomes "05/16" and then "05", which parses to 5.
  */
 private static int parseMonth(String theDate)
 {
  theDate=theDate.substring(theDate.indexOf("/")+1,theDate.length()); //remove year
  //now we have 05/16 for example
  theDate=theDate.substring(0,theDate.indexOf("/"));
  return Integer.parseInt(theDate);
 }

 /**
  * Takes the part before the first slash, so "85/05/16" gives 85. A string without a slash makes
  * substring(0,-1) throw.
  */
 private static int parseYear(String theDate)
 {
  theDate=theDate.substring(0,theDate.indexOf("/")); //remove month,day
  //now we have 85
  return Integer.parseInt(theDate);
 }

 /**
  * Parses the text up to twice: "-500" gives 500 and "500" gives 500. Non-numeric text throws
  * NumberFormatException to the caller.
  */
 private static int absoluteValue(String str)
 {
  if (Integer.parseInt(str)<0)
   return (-1)*Integer.parseInt(str);
  else
   return Integer.parseInt(str);
 }

 /**
  * True only for values below zero, so a zero amount counts as non-negative and falls on the same
  * side as the positive entries in the list and report code.
  */
 private static boolean isNegativeAmount(String str)
 {
  if (Integer.parseInt(str)<0)
   return true;
  else
   return false;
 }

 /**
  * Generic error alert used by the storage helpers. It has no next screen, so after dismissal the
  * display returns to whatever was current.
  */
 private static Alert errorAlert()
 {
  Alert theAlert=new Alert("\u062e\u0637\u0627","\u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0627\u0646\u062c\u0627\u0645 \u0627\u064a\u0646 \u0639\u0645\u0644 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a!",null,AlertType.ERROR);
  theAlert.setTimeout(Alert.FOREVER);
  return theAlert;
 }

 /**
  * Encodes one string with writeUTF (a two-byte length followed by modified UTF-8), the only
  * format fromBytes reads. Every record in the three stores is written this way.
  */
 private byte[] toBytes(String data)
 {
  ByteArrayOutputStream baos=new ByteArrayOutputStream();
  DataOutputStream dos=new DataOutputStream(baos);

  try
  {
   // writeUTF throws UTFDataFormatException when the encoded text is longer than 65535 bytes,
   // which lands in the catch below.
   dos.writeUTF(data);
   dos.flush();
  }
  catch (Exception e)
  {
   display.setCurrent(errorAlert());
   // On failure an error alert is shown and null is returned. Callers use the array inside their
   // own try blocks, so the null ends up in their catch.
   return null;
  }

  return baos.toByteArray();
 }

 /**
  * Decodes the writeUTF layout produced by toBytes. On a malformed or truncated record it shows an
  * error alert and returns an empty string, which getRecordField turns into empty fields.
  */
 private String fromBytes(byte[] bytes)
 {
  ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
  DataInputStream dis=new DataInputStream(bais);
  String data;
  try
  {
   data=dis.readUTF();
  }
  catch (Exception e)
  {
   display.setCurrent(errorAlert());
   return "";
  }

  return data;
 }

 /**
  * Looks up a name||value record in the Setting store by its first field and returns the second
  * field of the first match. It returns an empty string if nothing matches or any step fails.
  */
 private String readSetting(String settingName)
 {
  String result="";

  try
  {
   RecordStore store;
   RecordEnumeration res;

   // Opening with create set to true means the store exists afterwards, so later recordStoreExists
   // checks find it.
   store=RecordStore.openRecordStore("Setting",true);
   res=store.enumerateRecords(null,null,false);

   while (res.hasNextElement())
   {
    String theLine=fromBytes(res.nextRecord());
    if (getRecordField(0,theLine).compareTo(settingName)==0)
    {
     result=getRecordField(1,theLine);
     break;
    }
   }

   res.destroy();
   store.closeRecordStore();

  }
  catch (Exception e)
  {
  }

  return result;
 }

 /**
  * Overwrites the first record whose first field equals settingName, or appends a new name||value
  * record when none matches. Failures are silently ignored.
  */
 private void writeSetting(String settingName,String settingValue)
 {
  try
  {
   RecordStore store;
   RecordEnumeration res;

   store=RecordStore.openRecordStore("Setting",true);
   res=store.enumerateRecords(null,null,false);
   boolean flag=false;
   int index=0;

   while (res.hasNextElement())
   {
    // index keeps the ID of the matching record because the loop breaks right after the match. If
    // no record matches, flag stays false and index is not used.
    index=res.nextRecordId();
    if (getRecordField(0,fromBytes(store.getRecord(index))).compareTo(settingName)==0)
    {
     flag=true; //can update
     break;
    }
   }

   // The value must not contain "||", because readSetting returns only the text between the first
   // and second separator.
   byte[] data=toBytes(settingName+"||"+settingValue);

   if (flag)
    store.setRecord(index,data,0,data.length);
   else
    store.addRecord(data,0,data.length);

   res.destroy();
   store.closeRecordStore();

  }
  catch (Exception e)
  {
  }
 }

 /**
  * Looks for an exact match among this suite's store names. listRecordStores returns null when the
  * suite has no stores, and that case is treated as not found.
  */
 private static boolean recordStoreExists(String recordStoreName)
 {
  boolean result=false;
  String[] array=RecordStore.listRecordStores();

  if (array!=null)
  {
   for (int i=0;i<array.length;i++)
   {
    if (array[i].compareTo(recordStoreName)==0)
    {
     result=true;
     break;
    }
   }
  }

  return result;
 }

 /**
  * A missing Setting store marks a first run. The default password and a new serial are written
  * once, and the serial is never regenerated while the store exists.
  */
 private void ensureDefaultSettings()
 {
  if (!recordStoreExists("Setting"))
  {
   writeSetting("SPass","0000");
   writeSetting("SSerial",generateSerial()); //random 0-0000-0000-0000 like serial
  }
 }

 /**
  * Sets activated to true only when the Setting store exists, holds both an SRegC and an SSerial
  * record, and the code computed from the stored serial equals the stored SRegC. Every failed
  * check leaves it false.
  */
 private void checkActivation()
 {
  String key;

  activated=false;

  if (!recordStoreExists("Setting"))
  {
   activated=false;
   return; //not activated
  }

  if (!hasFieldValue("Setting","SRegC",0)) //is there any record with field0=SRegC
  {
   activated=false;
   return; //not activated
  }

  if (!hasFieldValue("Setting","SSerial",0)) //is there any record with field0=SSerial
  {
   activated=false;
   return; //not activated
  }

  // Exact string equality: the stored code must match the dddd-dddd-dddd text that
  // computeActivationCode builds.
  key=computeActivationCode(readSetting("SSerial"));
  if (key.compareTo(readSetting("SRegC"))!=0)
  {
   activated=false;
   return; //not activated
  }

  activated=true; //activated
 }

 /**
  * Returns the zero-based field of a ||-separated line, cutting off one field per pass. For
  * "acc||85/05/16||-500||note" and field 2, pass 0 keeps "acc", pass 1 keeps "85/05/16" and pass 2
  * keeps "-500". A request past the last separator returns the remaining tail, so fields 3 and 7
  * both give "note".
  */
 private static String getRecordField(int fieldNumber, String theLine)
 {
  String result="";

  // An empty line gives an empty field for any field number, which also covers the empty string
  // fromBytes returns after a decode failure.
  if (theLine.length()==0)
   return "";

  for (int i=0;i<=fieldNumber;i++)
  {
   if (theLine.indexOf("||")==-1)
   {
    return theLine;
   }

   result=theLine.substring(0,theLine.indexOf("||"));
   theLine=theLine.substring(theLine.indexOf("||")+2,theLine.length());
  }
  return result;
 }

 /**
  * Reads one record by ID and decodes it. On any failure, such as an ID that no longer exists, it
  * shows an error alert and returns an empty line.
  */
 private String readRecord(String recordStoreName,int recordNo)
 {
  try
  {
   RecordStore store=RecordStore.openRecordStore(recordStoreName,true);
   String theLine=fromBytes(store.getRecord(recordNo));
   store.closeRecordStore();
   return theLine;
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
   return "";
  }
 }

 /**
  * Fills a list with the chosen field of every record and rebuilds items with the matching record
  * IDs in the same order. Enumeration order is not defined, so the list index is the only link
  * back to the record.
  */
 private List buildRecordList(String recordStoreName,int fieldNo)
 {
  List theList=new List(null,Choice.IMPLICIT);
  theList.setFitPolicy(Choice.TEXT_WRAP_ON);

  try
  {
   RecordStore store=RecordStore.openRecordStore(recordStoreName,true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);
   // items is cleared only after the store has opened, so it keeps its old contents if the open
   // fails.
   items.removeAllElements();

   while (res.hasNextElement())
   {
    int index=res.nextRecordId();
    items.addElement(new Integer(index));
    theList.append(getRecordField(fieldNo,fromBytes(store.getRecord(index))),null);
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return theList;
 }

 /**
  * Lists the operations whose first field equals forAccount as date plus magnitude with a sign
  * suffix. items is rebuilt so each list index maps to its operation's record ID.
  */
 private List buildDailyOperationsList(String forAccount)
 {
  List theList=new List(null,Choice.IMPLICIT);
  theList.setFitPolicy(Choice.TEXT_WRAP_ON);

  try
  {
   RecordStore store=RecordStore.openRecordStore("AmalyatRoozaneh",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   items.removeAllElements();

   while (res.hasNextElement())
   {
    int index=res.nextRecordId();
    String theLine=fromBytes(store.getRecord(index));
    if (getRecordField(0,theLine).compareTo(forAccount)==0)
    {
     String theDate=getRecordField(1,theLine); //Field1 is always date

     String theAmount=getRecordField(2,theLine); //Field2 is always Amount

     // For negative amounts the leading minus is dropped with substring(1), so -500 is shown as
     // 500 with the debit suffix. Zero gets the other suffix.
     if (Integer.parseInt(theAmount)<0)
      theList.append(theDate+"   "+theAmount.substring(1,theAmount.length())+" (\u0628\u062f)",null);
     else
      theList.append(theDate+"   "+theAmount+" (\u0628\u0633)",null);

     items.addElement(new Integer(index));
    }
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return theList;
 }

 /**
  * Deletes every operation whose first field equals the account name. Each ID is taken from the
  * enumeration before anything is deleted, and only the record just returned is removed.
  */
 private void deleteDailyOperationsForAccount(String accountName)
 {
  try
  {
   RecordStore store=RecordStore.openRecordStore("AmalyatRoozaneh",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   while (res.hasNextElement())
   {
    int record=res.nextRecordId();
    String theLine=fromBytes(store.getRecord(record));
    if (getRecordField(0,theLine).compareTo(accountName)==0)
    {
     store.deleteRecord(record);
    }
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
 }

 /**
  * Empties the named store one record at a time but keeps the store itself, so it still exists for
  * later opens. Failures show the error alert.
  */
 private void clearRecordStore(String recordStoreName)
 {
  try
  {
   RecordStore store=RecordStore.openRecordStore(recordStoreName,true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   while (res.hasNextElement())
   {
    store.deleteRecord(res.nextRecordId());
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
 }

 /**
  * Appends each element's toString as a new record, in Vector order. Existing records are kept, so
  * callers clear the store first when they want to replace its data.
  */
 private void writeRecords(Vector data,String recordStoreName)
 {
  try
  {
   RecordStore store=RecordStore.openRecordStore(recordStoreName,true);

   for (int i=0;i<data.size();i++)
   {
    byte[] rawData=toBytes(data.elementAt(i).toString());
    store.addRecord(rawData,0,rawData.length);
   }

   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
 }

 /**
  * Rewrites the first field of every operation that belongs to oldName and leaves the rest of each
  * line as it was.
  */
 private void renameAccountInOperations(String oldName,String newName)
 {
  try
  {
   RecordStore store=RecordStore.openRecordStore("AmalyatRoozaneh",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   while (res.hasNextElement())
   {
    int record=res.nextRecordId();
    String theLine=fromBytes(store.getRecord(record));
    if (getRecordField(0,theLine).compareTo(oldName)==0)
    {
     // The substring from the first "||" keeps the separator and all later fields, so
     // "old||85/05/16||-500||note" becomes "new||85/05/16||-500||note".
     byte[] data=toBytes(newName+theLine.substring(theLine.indexOf("||")));
     store.setRecord(record,data,0,data.length);
    }
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
 }

 /**
  * Appends one record to the named store. On failure an error alert stays up over the current
  * form; on success a two-second confirmation leads to the parent screen.
  */
 private void saveNewRecord(String theForm,String theText)
 {
  RecordStore store=null;

  try
  {
   store=RecordStore.openRecordStore(theForm,true);
   byte[] data=toBytes(theText);
   store.addRecord(data,0,data.length);
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0645\u06a9\u0627\u0646 \u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u062f\u0627\u062f\u0647 \u0647\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u062f\u0627\u062f\u0647 \u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0630\u062e\u064a\u0631\u0647 \u0634\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(2000);
  // getReturnScreen is evaluated before setCurrent runs, while the form being saved is still
  // current, so it picks that form's parent screen from its title.
  display.setCurrent(theAlert,getReturnScreen());
 }

 /**
  * Overwrites the record with the given ID. Alerts work as in saveNewRecord, including choosing
  * the parent screen while the form is still current.
  */
 private void updateRecord(String theForm,int recordNumber,String theText)
 {
  RecordStore store=null;

  try
  {
   store=RecordStore.openRecordStore(theForm,true);
   byte[] data=toBytes(theText);
   store.setRecord(recordNumber,data,0,data.length);
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0645\u06a9\u0627\u0646 \u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u062f\u0627\u062f\u0647 \u0647\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u062f\u0627\u062f\u0647 \u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0630\u062e\u064a\u0631\u0647 \u0634\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(2000);
  display.setCurrent(theAlert,getReturnScreen());
 }

 /**
  * Deletes one record by ID and then shows the same kind of confirmation as saveNewRecord. If the
  * ID no longer exists, the error alert is shown instead.
  */
 private void deleteRecord(String recordStoreName,int record)
 {
  RecordStore store=null;

  try
  {
   store=RecordStore.openRecordStore(recordStoreName,true);
   store.deleteRecord(record);
   store.closeRecordStore();
  }
  catch (Exception e)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0645\u06a9\u0627\u0646 \u062d\u0630\u0641 \u06a9\u0631\u062f\u0646 \u062f\u0627\u062f\u0647 \u0647\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u062f\u0627\u062f\u0647 \u0647\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062d\u0630\u0641 \u0634\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(2000);
  display.setCurrent(theAlert,getReturnScreen());
 }

 /**
  * True when any record's given field exactly equals theValue. It is used to check for duplicate
  * account names and for the presence of setting names. Failures show the error alert and return
  * false.
  */
 private boolean hasFieldValue(String recordStoreName,String theValue,int fieldNo)
 {
  boolean result=false;

  try
  {
   RecordStore store=RecordStore.openRecordStore(recordStoreName,true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);
   while (res.hasNextElement())
   {
    if (getRecordField(fieldNo,fromBytes(res.nextRecord())).compareTo(theValue)==0)
    {
     result=true;
     break;
    }
   }

   res.destroy();
   store.closeRecordStore();
   return result;
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return result;
 }

 /**
  * Sums field 2 of every operation for the account, so negative and positive entries cancel out.
  * Example: -500 and +200 give -300.
  */
 private int sumBalance(String customer)
 {
  int result=0;

  try
  {
   RecordStore store=RecordStore.openRecordStore("AmalyatRoozaneh",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);
   while (res.hasNextElement())
   {
    String theLine=fromBytes(store.getRecord(res.nextRecordId()));
    if (getRecordField(0,theLine).compareTo(customer)==0) //account is accumulated
     result=result+Integer.parseInt(getRecordField(2,theLine));
   }

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return result;
 }

 /**
  * Collects accounts whose summed balance is negative as name||magnitude and ends the list with a
  * total entry. An account with balance -300 is stored as name||300.
  */
 private Vector debtorAccounts()
 {
  Vector result=new Vector();

  try
  {
   RecordStore store=RecordStore.openRecordStore("TarafHesab",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   int balance=0;
   int totalDebit=0;

   items.removeAllElements();
   while (res.hasNextElement())
   {
    String accountName=fromBytes(store.getRecord(res.nextRecordId()));
    accountName=getRecordField(0,accountName);
    balance=sumBalance(accountName);
    // Zero balances appear in neither this list nor the creditor list.
    if (balance<0)
    {
     result.addElement(accountName+"||"+((-1)*balance));
     totalDebit=totalDebit+balance;
    }
   }

   // The total entry is added only when at least one account qualifies. totalDebit is negative, so
   // negating it gives the positive sum: -300 and -50 give 350.
   if (result.size()>0)
    result.addElement("\u062c\u0645\u0639 \u06a9\u0644||"+((-1)*(totalDebit)));

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return result;
 }

 /**
  * Same as debtorAccounts but for positive balances. The amounts are already positive, so no sign
  * change is needed, and again the total entry is added only when the list is not empty.
  */
 private Vector creditorAccounts()
 {
  Vector result=new Vector();

  try
  {
   RecordStore store=RecordStore.openRecordStore("TarafHesab",true);
   RecordEnumeration res=store.enumerateRecords(null,null,false);

   int balance=0;
   int totalCredit=0;

   items.removeAllElements();
   while (res.hasNextElement())
   {
    String accountName=fromBytes(store.getRecord(res.nextRecordId()));
    accountName=getRecordField(0,accountName);
    balance=sumBalance(accountName);
    if (balance>0)
    {
     result.addElement(accountName+"||"+balance);
     totalCredit=totalCredit+balance;
    }
   }

   if (result.size()>0)
    result.addElement("\u062c\u0645\u0639 \u06a9\u0644||"+totalCredit);

   res.destroy();
   store.closeRecordStore();
  }
  catch(Exception e)
  {
   display.setCurrent(errorAlert());
  }
  return result;
 }

 /**
  * Reads the edit form by item position (0 name, 1 to 3 date parts, 4 amount, 5 type, 6
  * description), rebuilds the operation line and overwrites the record whose ID editOperationForm
  * stored in selectedIndex.
  */
 private void saveOperationEdit()
 {
  // The edit form must still be the current screen, because its items are read from
  // display.getCurrent().
  Form theForm=(Form)display.getCurrent();
  StringItem item0=(StringItem)theForm.get(0);
  TextField item1=(TextField)theForm.get(1);
  TextField item2=(TextField)theForm.get(2);
  TextField item3=(TextField)theForm.get(3);
  TextField item4=(TextField)theForm.get(4);
  ChoiceGroup item5=(ChoiceGroup)theForm.get(5);

  // A zero product means at least one of the four fields is empty. Each field holds at most 10
  // characters, so the product cannot overflow.
  if (item1.size()*item2.size()*item3.size()*item4.size()==0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u062f\u0627\u062f\u0647 \u0647\u0627 \u0646\u0627\u0642\u0635 \u0627\u0633\u062a!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  //ensuring input is 2digit (05 for instance)
  if (item1.size()==1) item1.setString("0"+item1.getString());
  if (item2.size()==1) item2.setString("0"+item2.getString());
  if (item3.size()==1) item3.setString("0"+item3.getString());

  int amount;
  try {amount=Integer.parseInt(item4.getString());}
  catch (Exception e) {display.setCurrent(errorAlert());return;}
  if (item5.getSelectedIndex()==0) //Bed (debit) is selected
   amount=(-1)*amount;

  TextField item6=(TextField)theForm.get(6);
  // The date is stored as item3/item2/item1, the same order that parseYear, parseMonth and
  // parseDay read back. Edited values therefore keep the year/month/day layout that buildReport
  // compares as text.
  updateRecord("AmalyatRoozaneh",selectedIndex,item0.getText()+"||"+item3.getString()+"/"+item2.getString()+"/"+item1.getString()+"||"+amount+"||"+item6.getString());
 }

 /**
  * Renames the account opened in editAccountForm. It rejects an empty name or one already in use,
  * overwrites the account record, and then rewrites the first field of its operations, using the
  * old name held in currentAccount.
  */
 private void saveAccountEdit()
 {
  Form theForm=(Form)display.getCurrent();
  TextField itemCustomer=(TextField)theForm.get(0);
  if (itemCustomer.size()==0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  if (hasFieldValue("TarafHesab",itemCustomer.getString(),0)) //is there any record with field0=account name
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0627\u064a\u0646 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  updateRecord("TarafHesab",selectedIndex,itemCustomer.getString());
  // Runs after updateRecord has already put up its alert. If the rename fails, the error alert
  // replaces the confirmation.
  renameAccountInOperations(currentAccount,itemCustomer.getString());
 }

 /**
  * Builds a new operation line from the same item positions as saveOperationEdit. Example: day 5,
  * month 5, year 85 and amount 500 with the first type option give acc||85/05/05||-500||note.
  */
 private void saveNewOperation()
 {
  Form theForm=(Form)display.getCurrent();
  StringItem item0=(StringItem)theForm.get(0);
  TextField item1=(TextField)theForm.get(1);
  TextField item2=(TextField)theForm.get(2);
  TextField item3=(TextField)theForm.get(3);
  TextField item4=(TextField)theForm.get(4);
  ChoiceGroup item5=(ChoiceGroup)theForm.get(5);

  if (item1.size()*item2.size()*item3.size()*item4.size()==0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u062f\u0627\u062f\u0647 \u0647\u0627 \u0646\u0627\u0642\u0635 \u0627\u0633\u062a!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  //ensuring input is 2digit (05 for instance)
  if (item1.size()==1) item1.setString("0"+item1.getString());
  if (item2.size()==1) item2.setString("0"+item2.getString());
  if (item3.size()==1) item3.setString("0"+item3.getString());

  int amount;
  try {amount=Integer.parseInt(item4.getString());}
  catch (Exception e) {display.setCurrent(errorAlert());return;}
  if (item5.getSelectedIndex()==0) //Bed (debit) is selected
   amount=(-1)*amount;

  TextField item6=(TextField)theForm.get(6);

  // The line has four fields, name||date||amount||description, which is the layout every operation
  // reader in this class expects.
  saveNewRecord("AmalyatRoozaneh",item0.getText()+"||"+item3.getString()+"/"+item2.getString()+"/"+item1.getString()+"||"+amount+"||"+item6.getString());
 }

 /**
  * Deletes the account record first, then every operation whose first field equals the name that
  * deleteAccountForm stored.
  */
 private void deleteAccount()
 {
  deleteRecord("TarafHesab",selectedIndex);
  deleteDailyOperationsForAccount(currentAccount);
 }

 /**
  * Deletes the operation whose record ID deleteOperationForm stored in selectedIndex.
  */
 private void deleteOperation()
 {
  deleteRecord("AmalyatRoozaneh",selectedIndex);
 }

 /**
  * Returns every record of a store as decoded strings, in enumeration order. On failure it shows
  * the error alert and returns whatever was read up to that point.
  */
 private Vector readRecords(String dataSource)
 {
  Vector result=new Vector();

  try
  {
   RecordStore storedata=RecordStore.openRecordStore(dataSource,true);
   RecordEnumeration res=storedata.enumerateRecords(null,null,false);

   while (res.hasNextElement())
   {
    String theLine=fromBytes(res.nextRecord());
    result.addElement(theLine);
   }

   res.destroy();
   storedata.closeRecordStore();
  }
  catch (Exception e)
  {
   display.setCurrent(errorAlert());
  }

  return result;
 }

 /**
  * Example: two records in TarafHesab and three in AmalyatRoozaneh give seven entries: "2", the
  * two account lines, "3" and the three operation lines. saveReceivedData reads the same layout
  * back.
  */
 private Vector buildTransferPayload() //record count and records of both stores
 {
  Vector data=new Vector();

  Vector theData=readRecords("TarafHesab");
  int size=theData.size();

  data.addElement(Integer.toString(size));
  for (int j=0;j<size;j++)
   data.addElement(theData.elementAt(j));

  theData=readRecords("AmalyatRoozaneh");
  size=theData.size();
  data.addElement(Integer.toString(size));

  for (int j=0;j<size;j++)
   data.addElement(theData.elementAt(j));

  return data;
 }

 /**
  * Asks the RemoteDevice for its friendly name with alwaysAsk set to true, so the name is
  * requested from the device. Any failure, including an element that is not a RemoteDevice, gives
  * an empty string.
  */
 private static String getDeviceName(Object o)
 {
  String str="";
  try
  {
   RemoteDevice rd=(RemoteDevice)o;
   str=rd.getFriendlyName(true);
  }
  catch (Exception e) {}
  return str;
 }

 /**
  * Non-interactive gauge with an indefinite range that runs continuously. It only shows that a
  * background task is busy.
  */
 private static Gauge createGauge(String text)
 {
  return new Gauge(text,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
 }

 /**
  * Starts a DeviceScanner and a worker thread that waits for it. state and cancelled are set
  * before the worker starts, so run() sees the right task from its first check.
  */
 private void startScan()
 {
  discoverTask=new DeviceScanner();
  worker=new Thread(this);
  state=0;
  cancelled=false;

  // The scanner starts before the worker, so the worker's first check of finished reads the new
  // task object.
  discoverTask.start();
  worker.start();
 }

 /**
  * Starts a ServiceSearcher for the device chosen in the device list. selectedIndex must still
  * hold that list index, and items the RemoteDevice objects.
  */
 private void startConnect()
 {
  connectTask=new ServiceSearcher();
  // Must stay identical to the UUID string given to the receiver in startReceive; both tasks get
  // the same literal.
  connectTask.uuid="66ca80886d1f11d88526000bdb544cb1";
  connectTask.device=(RemoteDevice)items.elementAt(selectedIndex);
  worker=new Thread(this);
  connectTask.start();
  // Here state is set after the task starts but before the worker starts, which is still in time
  // for run().
  state=1;
  cancelled=false;
  worker.start();
 }

 /**
  * Called on the worker thread from handleTaskResult after a successful service search. It builds
  * the payload, starts a DataSender on the URL held in currentAccount, and starts a fresh worker
  * to wait for it.
  */
 private void startSend()
 {
  Vector data=buildTransferPayload();

  sendTask=new DataSender();
  sendTask.url=currentAccount;
  sendTask.items=data;
  worker=new Thread(this);
  sendTask.start();

  state=2;
  // selectedIndex holds the number of entries handed to the sender. handleTaskResult counts the
  // transfer as successful only when sentCount equals it and the sender has no error.
  selectedIndex=data.size();
  cancelled=false;
  worker.start();
 }

 /**
  * Starts a DataReceiver with the shared UUID string and a worker that waits until the receiver
  * reports stopped.
  */
 private void startReceive()
 {
  receiveTask=new DataReceiver();
  receiveTask.uuid="66ca80886d1f11d88526000bdb544cb1";
  worker=new Thread(this);
  state=3;
  cancelled=false;
  receiveTask.start();
  worker.start();
 }

 /**
  * Replaces local data with a received payload after checking that its two counts fit the number
  * of entries received. Each store is replaced only when its part holds at least one record.
  */
 private void saveReceivedData()
 {
  // A payload in the layout of buildTransferPayload always holds both counts, so two or fewer
  // entries means there is nothing to store, and local data is left as is.
  if (items.size()<=2) //only the two record counts, no records
  {
   Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0631\u0633\u0627\u0644\u064a \u062d\u0627\u0648\u064a \u0647\u064a\u0686 \u062f\u0627\u062f\u0647 \u0627\u064a \u0646\u064a\u0633\u062a! \u062f\u0631 \u0646\u062a\u064a\u062c\u0647 \u0647\u064a\u0686 \u062a\u063a\u064a\u064a\u0631\u064a \u0627\u0639\u0645\u0627\u0644 \u0646\u0634\u062f.",null,AlertType.CONFIRMATION);
   theAlert.setTimeout(Alert.FOREVER);

   display.setCurrent(theAlert,featuresMenu());
   return;
  }

  // Both counts start at -1, so a parse failure or an out-of-range first count makes the check
  // below fail.
  int firstCount=-1;
  int secondCount=-1;
  try
  {
   firstCount=Integer.parseInt(items.elementAt(0).toString());
   if (firstCount>=0 && firstCount+1<items.size())
    secondCount=Integer.parseInt(items.elementAt(firstCount+1).toString());
  }
  catch (Exception e)
  {
   secondCount=-1;
  }

  // The check makes sure both counts and both parts fit. Example: ["2",a,b,"3",x,y,z] has size 7,
  // first count 2 and second count 3; 3 is not above 7-2-2, so it passes, while a second count of
  // 4 would fail.
  if (firstCount<0 || secondCount<0 || secondCount>items.size()-firstCount-2)
  {
   display.setCurrent(errorAlert(),featuresMenu());
   return;
  }

  Vector vecData=new Vector();

  int index=0;

  // index starts on the first count and is advanced before each element is read. It ends on the
  // last account line, so the ++index below lands on the second count.
  int size=Integer.parseInt(items.elementAt(index).toString());
  for (int j=0;j<size;j++)
   vecData.addElement(items.elementAt(++index));

  // An empty first part leaves TarafHesab untouched, while the second part is handled on its own,
  // so a payload may replace only one of the two stores.
  if (vecData.size()>0)
  {
   clearRecordStore("TarafHesab");
   writeRecords(vecData,"TarafHesab");
  }

  vecData.removeAllElements();
  size=Integer.parseInt(items.elementAt(++index).toString());
  for (int j=0;j<size;j++)
   vecData.addElement(items.elementAt(++index));

  if (vecData.size()>0)
  {
   clearRecordStore("AmalyatRoozaneh");
   writeRecords(vecData,"AmalyatRoozaneh");
  }

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0630\u062e\u064a\u0631\u0647 \u0634\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(Alert.FOREVER);
  display.setCurrent(theAlert,featuresMenu());
 }

 /**
  * Runs on the worker thread once the awaited task ends without being cancelled, and picks the
  * next screen from state and the task's result fields.
  */
 private void handleTaskResult()
 {
  Alert theAlert;
  switch (state)
  {
   case 0:
    if (discoverTask.error!=null)
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u062c\u0633\u062a\u062c\u0648\u064a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631 \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f. "+discoverTask.error.toString(),null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,nearbyDevicesList());
    }
    else if (discoverTask.devices.size()==0)
    {
     theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u06af\u0648\u0634\u064a \u0645\u062c\u0627\u0648\u0631\u064a \u064a\u0627\u0641\u062a \u0646\u0634\u062f.",null,AlertType.CONFIRMATION);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,nearbyDevicesList());
    }
    else
    {
     // items now refers to the scanner's own Vector, which nearbyDevicesList shows and
     // startConnect later indexes.
     items=discoverTask.devices;
     display.setCurrent(nearbyDevicesList());
    }
    break;
   case 1:
    if (connectTask.error!=null)
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0645\u0642\u0635\u062f \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f. "+connectTask.error.toString(),null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,transferInfoForm());
    }
    else if (connectTask.url==null)
    {
     theAlert=new Alert("\u062e\u0637\u0627",connectTask.message,null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,transferInfoForm());
    }
    else
    {
     // The URL found is handed to startSend through currentAccount. startSend starts a new worker,
     // and this one ends when handleTaskResult returns.
     currentAccount=connectTask.url;
     display.setCurrent(waitingForm("\u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a",true));
     startSend();
    }
    break;
   case 2:
    // Success needs no error and every entry sent; startSend set selectedIndex to the payload
    // size.
    if (sendTask.error==null&&sendTask.sentCount==selectedIndex)
    {
     theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0627\u0646\u062a\u0642\u0627\u0644 \u064a\u0627\u0641\u062a.",null,AlertType.CONFIRMATION);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,featuresMenu());
    }
    else
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f!",null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,featuresMenu());
    }
    break;
   case 3:
    // There are three outcomes: nothing received, exactly the expected count, or a partial
    // transfer. Only the complete case keeps the data.
    if (receiveTask.receivedCount==0)
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f.",null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,featuresMenu());
    }
    else if (receiveTask.expectedCount==receiveTask.receivedCount)
    {
     theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0634\u062f.",null,AlertType.CONFIRMATION);
     theAlert.setTimeout(Alert.FOREVER);
     // items takes the received entries so that saveReceivedData can read them once the user
     // confirms on the save form.
     items=receiveTask.received;
     display.setCurrent(theAlert,saveReceivedForm());
    }
    else
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0647 \u0637\u0648\u0631 \u06a9\u0627\u0645\u0644 \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u0634\u062f.",null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,featuresMenu());
    }
    break;
   case 4:
    // smsSender.error is read as soon as the worker starts, because run() has no wait loop for
    // state 4.
    if (smsSender.error!=null)
    {
     theAlert=new Alert("\u062e\u0637\u0627","\u0627\u0631\u0633\u0627\u0644 SMS \u0628\u0627 \u0645\u0634\u06a9\u0644 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f. "+smsSender.error.toString(),null,AlertType.ERROR);
     theAlert.setTimeout(Alert.FOREVER);
     // No next screen is given, so after the alert the SMS address form comes back and the user
     // can retry.
     display.setCurrent(theAlert);
    }
    else
    {
     theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f.",null,AlertType.CONFIRMATION);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,reportMenu());
    }
    break;
  }
 }

 /**
  * Reads the recipient from item 0 of the SMS form and rejects an empty number. It then calls
  * send() on the calling thread and starts a worker only to report the result.
  */
 private void sendSms()
 {
  //get address
  Form theForm=(Form)display.getCurrent();
  TextField addressForm=(TextField)theForm.get(0);
  String address=addressForm.getString();
  if (address.length()==0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u06af\u064a\u0631\u0646\u062f\u0647 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  smsSender.address=address;
  smsSender.port="3140";
  worker=new Thread(this);
  state=4;
  // send() is called and returns before the worker starts, so case 4 of handleTaskResult reads the
  // error as it stands after that return.
  smsSender.send();
  worker.start();
 }

 /**
  * Checks the password on the delete form against SPass, then clears the store chosen by
  * selection, the index picked in deleteInfoList.
  */
 private void deleteRecordsAfterPassword(int selection)
 {
  Form theForm=(Form)display.getCurrent();
  TextField passwordField=(TextField)theForm.get(1);
  String password=passwordField.getString();

  if (password.compareTo(readSetting("SPass"))!=0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  //deleting accounts also deletes their daily operations
  switch (selection)
  {
   // Case 0 has no break and falls through into case 1, so clearing TarafHesab also clears
   // AmalyatRoozaneh; case 1 clears AmalyatRoozaneh alone.
   case 0:
    clearRecordStore("TarafHesab");
   case 1:
    clearRecordStore("AmalyatRoozaneh");
    break;
  }

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062d\u0630\u0641 \u0634\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(Alert.FOREVER);
  display.setCurrent(theAlert,featuresMenu());
 }

 /**
  * Changes SPass once the old password matches and the two new entries agree. Items 0, 1 and 2 are
  * the old password, the new one and its confirmation.
  */
 private void changePassword()
 {
  Form theForm=(Form)display.getCurrent();
  TextField oldTextField=(TextField)theForm.get(0);
  String oldPass=oldTextField.getString();
  TextField newTextField=(TextField)theForm.get(1);
  String newPass=newTextField.getString();
  TextField confirmTextField=(TextField)theForm.get(2);
  String confirmPass=confirmTextField.getString();

  if (readSetting("SPass").compareTo(oldPass)!=0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0642\u062f\u064a\u0645 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  if (newPass.compareTo(confirmPass)!=0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u062f\u0648 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u062c\u062f\u064a\u062f \u0628\u0627 \u0647\u0645 \u062a\u0641\u0627\u0648\u062a \u062f\u0627\u0631\u0646\u062f.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  // writeSetting updates the existing SPass record in place instead of adding a second one.
  writeSetting("SPass",newPass);

  Alert theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062a\u063a\u064a\u064a\u0631 \u064a\u0627\u0641\u062a.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(Alert.FOREVER);
  display.setCurrent(theAlert,featuresMenu());
 }

 /**
  * Compares the entered code with the one computed from the serial shown on the form. On a match
  * it stores the code as SRegC and enables the gated features for this session.
  */
 private void activateApp()
 {
  StringItem strItem=(StringItem)((Form)display.getCurrent()).get(0);
  String serial=strItem.getText();

  TextField enteredKeyItem=(TextField)((Form)display.getCurrent()).get(1);
  String enteredKey=enteredKeyItem.getString();

  String realKey=computeActivationCode(serial);

  Alert theAlert;

  if (realKey.compareTo(enteredKey)!=0) //keys are not the same
  {
   theAlert=new Alert("\u062e\u0637\u0627","\u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }

  //write activation code to settings
  writeSetting("SRegC",enteredKey);

  // Set directly so the gated menus open without a restart. On the next start checkActivation
  // recomputes it from the stored values.
  activated=true;

  theAlert=new Alert("\u0627\u0637\u0644\u0627\u0639\u064a\u0647","\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f. \u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f \u06a9\u0647 \u062f\u0631 \u0635\u0648\u0631\u062a \u062d\u0630\u0641 \u0648 \u0646\u0635\u0628 \u0645\u062c\u062f\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u064a\u06af\u0631 \u0627\u064a\u0646 \u06a9\u062f \u0642\u0627\u0628\u0644 \u0642\u0628\u0648\u0644 \u0646\u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f.",null,AlertType.CONFIRMATION);
  theAlert.setTimeout(Alert.FOREVER);
  display.setCurrent(theAlert,mainMenu());
 }

 /**
  * Compares the login field with SPass, whose first-run default is 0000. A match leads to the main
  * menu; a mismatch leaves the login form under an error alert.
  */
 private void loginCheck()
 {
  //read the entered password
  TextField passwordField=(TextField)((Form)display.getCurrent()).get(0);
  String password=passwordField.getString();
  if (password.compareTo(readSetting("SPass"))!=0) //password not valid
  {
   Alert theAlert;
   theAlert=new Alert("\u062e\u0637\u0627","\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  //correct password
  display.setCurrent(mainMenu());
 }

 /**
  * Accepts exactly eight characters with slashes at positions 2 and 5 and digits everywhere else.
  * Example: "85/05/16" becomes "85005016" after the replace and passes, while "85-05-16" fails the
  * slash check.
  */
 private static boolean isValidDate(String theDate)
 {
  boolean result=false;

  if (theDate.length()==8 && theDate.charAt(2)=='/' && theDate.charAt(5)=='/')
  {
   // Turning slashes into zeros lets one digit loop check the whole string. Only the local copy
   // changes.
   theDate=theDate.replace('/','0');
   result=true;
   for (int j=0;j<theDate.length();j++)
   {
    if (!Character.isDigit(theDate.charAt(j)))
    {
     result=false;
     break;
    }
   }
  }

  return result;
 }

 /**
  * Checks form items 1 to 4 in order and shows the first problem as an alert. Returns true only
  * when both dates are well formed and ordered and both amounts are present and ordered.
  */
 private boolean validateReportPeriod()
 {
  Form theForm=(Form)display.getCurrent();
  TextField fromTextField=(TextField)theForm.get(1);
  TextField toTextField=(TextField)theForm.get(2);
  String fromDate="";
  String toDate="";
  Alert theAlert;

  if (fromTextField.size()==0 || toTextField.size()==0)
  {
   theAlert=new Alert("\u062e\u0637\u0627","\u062a\u0627\u0631\u064a\u062e \u0634\u0631\u0648\u0639 \u0648 \u067e\u0627\u064a\u0627\u0646 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f.",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return false;
  }
  else
  {
   fromDate=fromTextField.getString();
   toDate=toTextField.getString();

   //date format check
   if (!isValidDate(fromDate) || !isValidDate(toDate))
   {
    theAlert=new Alert("\u062e\u0637\u0627","\u062a\u0627\u0631\u064a\u062e \u0631\u0627 \u0628\u0627\u064a\u062f \u0628\u0647 \u0634\u06a9\u0644 \u0631\u0648\u0632/\u0645\u0627\u0647/\u0633\u0627\u0644 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f. \u0645\u062b\u0644\u0627: 07/11/86",null,AlertType.ERROR);
    theAlert.setTimeout(Alert.FOREVER);
    display.setCurrent(theAlert);
    return false;
   }

   // Plain string comparison. With fixed two-digit parts it orders the bounds the same way
   // buildReport compares them against the stored year/month/day text.
   if (fromDate.compareTo(toDate)>0)
   {
    theAlert=new Alert("\u062e\u0637\u0627","\u062a\u0627\u0631\u064a\u062e \u0634\u0631\u0648\u0639 \u0627\u0632 \u062a\u0627\u0631\u064a\u062e \u067e\u0627\u064a\u0627\u0646 \u0628\u064a\u0634\u062a\u0631 \u0627\u0633\u062a!",null,AlertType.ERROR);
    theAlert.setTimeout(Alert.FOREVER);
    display.setCurrent(theAlert);
    return false;
   }
  }

  TextField fromAmountTextField=(TextField)theForm.get(3);
  TextField toAmountTextField=(TextField)theForm.get(4);
  if (fromAmountTextField.size()==0 || toAmountTextField.size()==0)
  {
   theAlert=new Alert("\u062e\u0637\u0627","\u062d\u062f\u0627\u0642\u0644 \u0648 \u062d\u062f\u0627\u06a9\u062b\u0631 \u0645\u0628\u0644\u063a \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return false;
  }

  // The amount fields are NUMERIC and the empty case was rejected above, so these parses work on
  // digit strings.
  if (Integer.parseInt(fromAmountTextField.getString())>Integer.parseInt(toAmountTextField.getString()))
  {
   theAlert=new Alert("\u062e\u0637\u0627","\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0627\u0632 \u062d\u062f\u0627\u06a9\u062b\u0631 \u0645\u0628\u0644\u063a \u0628\u0632\u0631\u06af\u062a\u0631 \u0627\u0633\u062a!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return false;
  }

  return true;
 }

 /**
  * Filters operations by the report form's choices: account (index 0 for all), date range as text,
  * amount range on the magnitude, and type 0 both, 1 negative only, 2 non-negative only. Each
  * match becomes a four-line entry, and a summary entry closes a non-empty result.
  */
 private Vector buildReport()
 {
  Form theForm=(Form)display.getCurrent();

  ChoiceGroup customerChoice=(ChoiceGroup)theForm.get(0);

  TextField fromDateTextField=(TextField)theForm.get(1);
  String fromDate=fromDateTextField.getString();
  TextField toDateTextField=(TextField)theForm.get(2);
  String toDate=toDateTextField.getString();

  String fromAmountStr=((TextField)theForm.get(3)).getString();
  String toAmountStr=((TextField)theForm.get(4)).getString();
  ChoiceGroup operationTypeChoice=(ChoiceGroup)theForm.get(5);
  String theDate;
  String theAmount;

  int totalDebit=0;
  int totalCredit=0;

  RecordStore storedata=null;
  RecordEnumeration datares=null;

  Vector result=new Vector();

  if (customerChoice.getSelectedIndex()==0) //first entry stands for all accounts
  {
   for (int i=1;i<customerChoice.size();i++) //loop over accounts (index 0 is "all")
   {
    String customer=customerChoice.getString(i);
    try
    {
     // The operations store is reopened and scanned once per account. A failure for one account is
     // swallowed and the loop moves on to the next.
     storedata=RecordStore.openRecordStore("AmalyatRoozaneh",true);
     datares=storedata.enumerateRecords(null,null,false);
     while (datares.hasNextElement())
     {
      String theLine=fromBytes(datares.nextRecord());
      if (getRecordField(0,theLine).compareTo(customer)==0) //account is demanded
      {
       theDate=getRecordField(1,theLine); //Field1 is always date
       if (theDate.compareTo(fromDate)>=0 && theDate.compareTo(toDate)<=0) //period is valid
       {
        theAmount=getRecordField(2,theLine); //Field2 is always Amount
        // The bounds are inclusive and apply to the magnitude, so -500 passes a 100 to 1000 range
        // just as 500 does.
        if (absoluteValue(theAmount)>=Integer.parseInt(fromAmountStr) && absoluteValue(theAmount)<=Integer.parseInt(toAmountStr)) //amount is in range
        {
         switch (operationTypeChoice.getSelectedIndex())
         {
          case 0: //both Bed+Bes
           if (isNegativeAmount(theAmount))
            result.addElement(customer+"\n"+theDate+"\n"+(-1)*Integer.parseInt(theAmount)+" (\u0628\u062f)"+"\n"+getRecordField(3,theLine));
           else
            result.addElement(customer+"\n"+theDate+"\n"+theAmount+" (\u0628\u0633)"+"\n"+getRecordField(3,theLine));

           // The debit total grows by the magnitude, so both totals stay non-negative.
           if (Integer.parseInt(theAmount)<0) //negative record, update totalDebit
            totalDebit=totalDebit+absoluteValue(theAmount);
           else
            totalCredit=totalCredit+Integer.parseInt(theAmount);
           break;
          case 1: //only Bed
           if (isNegativeAmount(theAmount))
           {
            result.addElement(customer+"\n"+theDate+"\n"+(-1)*Integer.parseInt(theAmount)+" (\u0628\u062f)"+"\n"+getRecordField(3,theLine));
            totalDebit=totalDebit+absoluteValue(theAmount);
           }
           break;
          case 2: //only Bes
           if (!isNegativeAmount(theAmount))
           {
            result.addElement(customer+"\n"+theDate+"\n"+theAmount+" (\u0628\u0633)"+"\n"+getRecordField(3,theLine));
            totalCredit=totalCredit+Integer.parseInt(theAmount);
           }
           break;
         }
        }
       }
      }
     }
     datares.destroy();
     storedata.closeRecordStore();
    }
    catch (Exception e) {}
   }
  }
  else //select one account
  {
   String customer=customerChoice.getString(customerChoice.getSelectedIndex());
   try
   {
    storedata=RecordStore.openRecordStore("AmalyatRoozaneh",true);
    datares=storedata.enumerateRecords(null,null,false);
    while (datares.hasNextElement())
    {
     String theLine=fromBytes(datares.nextRecord());
     if (getRecordField(0,theLine).compareTo(customer)==0) //account is demanded
     {
      theDate=getRecordField(1,theLine); //Field1 is always date
      if (theDate.compareTo(fromDate)>=0 && theDate.compareTo(toDate)<=0) //period is valid
      {
       theAmount=getRecordField(2,theLine);
       if (absoluteValue(theAmount)>=Integer.parseInt(fromAmountStr) && absoluteValue(theAmount)<=Integer.parseInt(toAmountStr)) //amount is in range
       {
        switch (operationTypeChoice.getSelectedIndex())
        {
         case 0: //both Bed+Bes
          if (isNegativeAmount(theAmount))
           result.addElement(customer+"\n"+theDate+"\n"+(-1)*Integer.parseInt(theAmount)+" (\u0628\u062f)"+"\n"+getRecordField(3,theLine));
          else
           result.addElement(customer+"\n"+theDate+"\n"+theAmount+" (\u0628\u0633)"+"\n"+getRecordField(3,theLine));
          if (Integer.parseInt(theAmount)<0) //negative record, update totalDebit
           totalDebit=totalDebit+absoluteValue(theAmount);
          else
           totalCredit=totalCredit+Integer.parseInt(theAmount);
          break;
         case 1: //only Bed
          if (isNegativeAmount(theAmount))
          {
           result.addElement(customer+"\n"+theDate+"\n"+(-1)*Integer.parseInt(theAmount)+" (\u0628\u062f)"+"\n"+getRecordField(3,theLine));
           totalDebit=totalDebit+absoluteValue(theAmount);
          }
          break;
         case 2: //only Bes
          if (!isNegativeAmount(theAmount))
          {
           result.addElement(customer+"\n"+theDate+"\n"+theAmount+" (\u0628\u0633)"+"\n"+getRecordField(3,theLine));
           totalCredit=totalCredit+Integer.parseInt(theAmount);
          }
          break;
        }
       }
      }
     }
    }
    datares.destroy();
    storedata.closeRecordStore();
   }
   catch (Exception e) {}
  }

  // The last entry shows the debit total, the other total and their difference, debit minus the
  // other. Example: 700 and 200 give 500.
  if (result.size()>0)
   result.addElement("\u062c\u0645\u0639 \u0628\u062f\u0647\u06a9\u0627\u0631\u064a="+totalDebit+"\n"+"\u062c\u0645\u0639 \u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u064a"+"="+totalCredit+"\n"+"\u062c\u0645\u0639 \u06a9\u0644"+"="+(totalDebit-totalCredit));

  return result;
 }

 /**
  * Builds the main menu and first clears the shared state, so coming back here through Back or
  * after activation drops any pending list or report context.
  */
 private Displayable mainMenu()
 {
  resetState();

  List theMenu=new List("\u0645\u0646\u0648\u064a \u0627\u0635\u0644\u064a",Choice.IMPLICIT);
  theMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
  theMenu.append("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0647\u0627",null);
  theMenu.append("\u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647",null);
  theMenu.append("\u06af\u0632\u0627\u0631\u0634\u0627\u062a",null);
  theMenu.append("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a",null);

  // Index 4 exists only while not activated; onListSelect maps it to the activation form.
  if (!activated)
   theMenu.append("\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647",null);

  theMenu.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));
  Command exitCommand=new Command("Exit",Command.EXIT,0);
  theMenu.addCommand(new Command("About",Command.HELP,1));
  theMenu.addCommand(exitCommand);
  theMenu.setCommandListener(this);
  return theMenu;
 }

 /**
  * Static information screen; getReturnScreen maps its title back to the main menu.
  */
 private Displayable aboutForm()
 {
  Form theForm=new Form("\u062f\u0631\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647");

  StringItem item1=new StringItem(":\u0646\u0627\u0645 \u0628\u0631\u0646\u0627\u0645\u0647","MiniHesabdar");
  item1.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(item1);

  item1=new StringItem(":\u0646\u0633\u062e\u0647","1.0");
  item1.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(item1);

  item1=new StringItem(":\u0628\u0631\u0646\u0627\u0645\u0647 \u0646\u0648\u064a\u0633","Saman Nemouneh");
  item1.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(item1);

  item1=new StringItem(":\u062a\u0627\u0631\u064a\u062e \u0627\u0646\u062a\u0634\u0627\u0631","\u0628\u0647\u0645\u0646 86");
  item1.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(item1);

  item1=new StringItem(":\u0627\u064a\u0645\u064a\u0644","author@mail.example");
  item1.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(item1);

  theForm.append("\n<<\u06a9\u067e\u064a \u0628\u0631\u062f\u0627\u0631\u064a \u0648 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u063a\u064a\u0631 \u0645\u062c\u0627\u0632 \u0627\u0632 \u0627\u064a\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0627\u0639\u062b \u0636\u0627\u064a\u0639 \u0634\u062f\u0646 \u062d\u0642 \u062a\u0648\u0644\u064a\u062f \u06a9\u0646\u0646\u062f\u0647 \u0648 \u0639\u062f\u0645 \u0627\u0646\u06af\u064a\u0632\u0647 \u062c\u0647\u062a \u0627\u0636\u0627\u0641\u0647 \u06a9\u0631\u062f\u0646 \u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u062c\u062f\u064a\u062f \u0628\u0647 \u0622\u0646 \u062e\u0648\u0627\u0647\u062f \u0634\u062f>>");

  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Account submenu. onListSelect maps index 0 to the new-account form and indexes 1 and 2 to
  * account lists with the edit and delete titles.
  */
 private Displayable accountMenu()
 {
  List theMenu=new List("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0647\u0627",Choice.IMPLICIT);
  theMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
  theMenu.append("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u062c\u062f\u064a\u062f",null);
  theMenu.append("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",null);
  theMenu.append("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",null);

  theMenu.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));
  theMenu.addCommand(new Command("Back",Command.BACK,0));
  theMenu.setCommandListener(this);
  return theMenu;
 }

 /**
  * Operations submenu. All three indexes lead onListSelect to an account list, titled for adding,
  * editing or deleting operations.
  */
 private Displayable operationsMenu()
 {
  List theMenu=new List("\u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647",Choice.IMPLICIT);
  theMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
  theMenu.append("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f",null);
  theMenu.append("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647",null);
  theMenu.append("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647",null);

  theMenu.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));

  theMenu.addCommand(new Command("Back",Command.BACK,0));
  theMenu.setCommandListener(this);
  return theMenu;
 }

 /**
  * Report submenu: index 0 is the debtor report, 1 the creditor report and 2 the filtered report,
  * the last only when activated.
  */
 private Displayable reportMenu()
 {
  List theMenu=new List("\u06af\u0632\u0627\u0631\u0634\u0627\u062a",Choice.IMPLICIT);
  theMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
  theMenu.append("\u06af\u0632\u0627\u0631\u0634 \u0628\u062f\u0647\u06a9\u0627\u0631\u0627\u0646",null);
  theMenu.append("\u06af\u0632\u0627\u0631\u0634 \u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u0627\u0646",null);
  theMenu.append("\u06af\u0632\u0627\u0631\u0634 \u067e\u064a\u0634\u0631\u0641\u062a\u0647",null);

  theMenu.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));

  theMenu.addCommand(new Command("Back",Command.BACK,0));
  theMenu.setCommandListener(this);
  return theMenu;
 }

 /**
  * Features submenu. Indexes 0 to 2 need activation, but index 3 (receive) does not.
  */
 private Displayable featuresMenu()
 {
  List theMenu=new List("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a",Choice.IMPLICIT);
  theMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
  theMenu.append("\u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f",null);
  theMenu.append("\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u0627\u062a",null);
  theMenu.append("\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0647 \u06af\u0648\u0634\u064a \u062f\u064a\u06af\u0631",null);
  theMenu.append("\u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0632 \u06af\u0648\u0634\u064a \u062f\u064a\u06af\u0631",null);

  theMenu.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));

  theMenu.addCommand(new Command("Back",Command.BACK,0));
  theMenu.setCommandListener(this);
  return theMenu;
 }

 /**
  * One-field form for a new name of up to 15 characters. Save reaches saveNewAccount through
  * onFormOk.
  */
 private Displayable newAccountForm()
 {
  Form theForm=new Form("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u062c\u062f\u064a\u062f");
  TextField itemCustomer=new TextField(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",null,15,TextField.ANY);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command saveCommand=new Command("Save",Command.OK,1);

  theForm.append(itemCustomer);

  theForm.addCommand(backCommand);
  theForm.addCommand(saveCommand);

  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Rejects an empty or already used name, then stores the bare name as a TarafHesab record; these
  * records have no other fields.
  */
 private void saveNewAccount()
 {
  Form theForm=(Form)display.getCurrent();
  TextField itemCustomer=(TextField)theForm.get(0);
  if (itemCustomer.size()==0)
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  // Names must be unique because operations refer to their account only by this name in their
  // first field.
  if (hasFieldValue("TarafHesab",itemCustomer.getString(),0)) //is there any record with field0=account name
  {
   Alert theAlert=new Alert("\u062e\u0637\u0627","\u0627\u064a\u0646 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f!",null,AlertType.ERROR);
   theAlert.setTimeout(Alert.FOREVER);
   display.setCurrent(theAlert);
   return;
  }
  saveNewRecord("TarafHesab",itemCustomer.getString());
 }

 /**
  * Loads the record into an editable field and keeps its ID and current name, which
  * saveAccountEdit needs to overwrite the record and rename the matching operations.
  */
 private Displayable editAccountForm(int recordNo)
 {
  Form theForm=new Form("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628");
  String theLine=readRecord("TarafHesab",recordNo);
  TextField itemCustomer=new TextField(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",getRecordField(0,theLine),15,TextField.ANY);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command saveCommand=new Command("Save",Command.OK,1);

  theForm.append(itemCustomer);

  theForm.addCommand(backCommand);
  theForm.addCommand(saveCommand);

  theForm.setCommandListener(this);
  selectedIndex=recordNo;
  currentAccount=itemCustomer.getString();
  return theForm;
 }

 /**
  * Read-only view of the record to delete. It keeps the ID and name for deleteAccount, which
  * removes the record and its operations.
  */
 private Displayable deleteAccountForm(int recordNo)
 {
  Form theForm=new Form("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628");
  String theLine=readRecord("TarafHesab",recordNo);
  StringItem itemCustomer=new StringItem(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",getRecordField(0,theLine),Item.PLAIN);
  itemCustomer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command delCommand=new Command("Del",Command.OK,1);

  theForm.append(itemCustomer);

  theForm.addCommand(backCommand);
  theForm.addCommand(delCommand);

  theForm.setCommandListener(this);
  selectedIndex=recordNo;
  currentAccount=itemCustomer.getText();
  return theForm;
 }

 /**
  * One account list serves several flows. The title given here is what onListSelect and
  * getReturnScreen use to tell them apart, and items holds the TarafHesab record IDs.
  */
 private Displayable accountListScreen(String title)
 {
  List theList=buildRecordList("TarafHesab",0);
  theList.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628\u0647\u0627\u064a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));
  theList.setTitle(title);
  theList.addCommand(new Command("Back",Command.BACK,0));
  theList.setCommandListener(this);
  return theList;
 }

 /**
  * Lists the operations of currentAccount; items then holds their record IDs in list order.
  */
 private Displayable operationListScreen(String title)
 {
  List theList=buildDailyOperationsList(currentAccount);
  theList.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u0639\u0645\u0644\u064a\u0627\u062a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f:"));
  theList.setTitle(title);
  theList.addCommand(new Command("Back",Command.BACK,0));
  theList.setCommandListener(this);
  return theList;
 }

 /**
  * Empty operation form for TarafHesab record recordNo. The item order (name, then the parts
  * stored as day, month and year, amount, type, description) is the order saveNewOperation reads
  * by position.
  */
 private Displayable newOperationForm(int recordNo)
 {
  Form theForm=new Form("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f");
  String theLine=readRecord("TarafHesab",recordNo);
  StringItem item0=new StringItem(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",getRecordField(0,theLine),Item.PLAIN);
  item0.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  TextField item1=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0631\u0648\u0632",null,2,TextField.NUMERIC);
  TextField item2=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0645\u0627\u0647",null,2,TextField.NUMERIC);
  TextField item3=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0633\u0627\u0644",null,2,TextField.NUMERIC);
  TextField item4=new TextField(":\u0645\u0628\u0644\u063a",null,10,TextField.NUMERIC);
  ChoiceGroup item5=new ChoiceGroup(":\u0646\u0648\u0639 \u0639\u0645\u0644\u064a\u0627\u062a",Choice.EXCLUSIVE);
  item5.append("\u0628\u062f\u0647\u06a9\u0627\u0631\u064a",null);
  item5.append("\u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u064a",null);
  TextField item6=new TextField(":\u0634\u0631\u062d","",100,TextField.ANY);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command saveCommand=new Command("Save",Command.OK,1);

  theForm.append(item0);
  theForm.append(item1);
  theForm.append(item2);
  theForm.append(item3);
  theForm.append(item4);
  theForm.append(item5);
  theForm.append(item6);

  theForm.addCommand(backCommand);
  theForm.addCommand(saveCommand);

  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Prefills the operation form from record recordNo: the date is split back into its parts, the
  * amount is shown as a magnitude and the type is chosen from its sign. selectedIndex keeps the ID
  * for saveOperationEdit.
  */
 private Displayable editOperationForm(int recordNo)
 {
  Form theForm=new Form("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647");
  String theLine=readRecord("AmalyatRoozaneh",recordNo);
  StringItem item0=new StringItem(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",getRecordField(0,theLine),Item.PLAIN);
  item0.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  String theDate=getRecordField(1,theLine);
  // Integer.toString drops leading zeros, so "05" is shown as 5; saveOperationEdit pads single
  // digits back to two.
  TextField item1=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0631\u0648\u0632",Integer.toString(parseDay(theDate)),2,TextField.NUMERIC);
  TextField item2=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0645\u0627\u0647",Integer.toString(parseMonth(theDate)),2,TextField.NUMERIC);
  TextField item3=new TextField(":\u062a\u0627\u0631\u064a\u062e \u0633\u0627\u0644",Integer.toString(parseYear(theDate)),2,TextField.NUMERIC);
  TextField item4=new TextField(":\u0645\u0628\u0644\u063a",Integer.toString(absoluteValue(getRecordField(2,theLine))),10,TextField.NUMERIC);
  ChoiceGroup item5=new ChoiceGroup(":\u0646\u0648\u0639 \u0639\u0645\u0644\u064a\u0627\u062a",Choice.EXCLUSIVE);
  item5.append("\u0628\u062f\u0647\u06a9\u0627\u0631\u064a",null);
  item5.append("\u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u064a",null);
  if (isNegativeAmount(getRecordField(2,theLine)))
   item5.setSelectedIndex(0,true);
  else
   item5.setSelectedIndex(1,true);
  TextField item6=new TextField(":\u0634\u0631\u062d",getRecordField(3,theLine),100,TextField.ANY);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command saveCommand=new Command("Save",Command.OK,1);

  theForm.append(item0);
  theForm.append(item1);
  theForm.append(item2);
  theForm.append(item3);
  theForm.append(item4);
  theForm.append(item5);
  theForm.append(item6);

  theForm.addCommand(backCommand);
  theForm.addCommand(saveCommand);

  theForm.setCommandListener(this);
  selectedIndex=recordNo;
  return theForm;
 }

 /**
  * Read-only view of one operation, built with the same parsing as editOperationForm. Del then
  * deletes record selectedIndex.
  */
 private Displayable deleteOperationForm(int recordNo)
 {
  Form theForm=new Form("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647");
  String theLine=readRecord("AmalyatRoozaneh",recordNo);
  StringItem item0=new StringItem(":\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628",getRecordField(0,theLine),Item.PLAIN);
  item0.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  String theDate=getRecordField(1,theLine);
  StringItem item1=new StringItem(":\u062a\u0627\u0631\u064a\u062e \u0631\u0648\u0632",Integer.toString(parseDay(theDate)));
  item1.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  StringItem item2=new StringItem(":\u062a\u0627\u0631\u064a\u062e \u0645\u0627\u0647",Integer.toString(parseMonth(theDate)));
  item2.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  StringItem item3=new StringItem(":\u062a\u0627\u0631\u064a\u062e \u0633\u0627\u0644",Integer.toString(parseYear(theDate)));
  item3.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  StringItem item4=new StringItem(":\u0645\u0628\u0644\u063a",Integer.toString(absoluteValue(getRecordField(2,theLine))));
  item4.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  StringItem item5=new StringItem(":\u0646\u0648\u0639 \u0639\u0645\u0644\u064a\u0627\u062a",null);
  if (isNegativeAmount(getRecordField(2,theLine)))
   item5.setText("\u0628\u062f\u0647\u06a9\u0627\u0631\u064a");
  else
   item5.setText("\u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u064a");
  StringItem item6=new StringItem(":\u0634\u0631\u062d",getRecordField(3,theLine),Item.PLAIN);
  item6.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  Command backCommand=new Command("Back",Command.BACK,0);
  Command delCommand=new Command("Del",Command.OK,1);

  theForm.append(item0);
  theForm.append(item1);
  theForm.append(item2);
  theForm.append(item3);
  theForm.append(item4);
  theForm.append(item5);
  theForm.append(item6);

  theForm.addCommand(backCommand);
  theForm.addCommand(delCommand);

  theForm.setCommandListener(this);
  selectedIndex=recordNo;
  return theForm;
 }

 /**
  * Shows each debtor entry and, after a separator, the total entry. items and selectedIndex 1 tell
  * smsTextBox to join these entries with = between name and amount.
  */
 private Displayable debtorReport()
 {
  Form theForm=new Form("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0628\u062f\u0647\u06a9\u0627\u0631 \u0648 \u0645\u0628\u0644\u063a");
  Vector result=debtorAccounts();

  //last entry holds the total
  for (int i=0;i<result.size()-1;i++)
  {
   StringItem item=new StringItem(getRecordField(0,result.elementAt(i).toString()),"="+getRecordField(1,result.elementAt(i).toString()));
   item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(item);
  }

  if (result.size()>0)
  {
   StringItem separator=new StringItem("\n------------------------\n",null);
   separator.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(separator);
   StringItem total=new StringItem(getRecordField(0,result.elementAt(result.size()-1).toString()),"="+getRecordField(1,result.elementAt(result.size()-1).toString()));
   total.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(total);
  }

  theForm.addCommand(new Command("Back",Command.BACK,0));
  // The SMS command is offered only when there is something to send.
  if (result.size()>0)
  {
   theForm.addCommand(new Command("SMS",Command.OK,1));
  }
  theForm.setCommandListener(this);
  items=result;
  selectedIndex=1;
  return theForm;
 }

 /**
  * Same layout as debtorReport, built from creditorAccounts, and again using SMS format 1.
  */
 private Displayable creditorReport()
 {
  Form theForm=new Form("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631 \u0648 \u0645\u0628\u0644\u063a");
  Vector result=creditorAccounts();

  //last entry holds the total
  for (int i=0;i<result.size()-1;i++)
  {
   StringItem item=new StringItem(getRecordField(0,result.elementAt(i).toString()),"="+getRecordField(1,result.elementAt(i).toString()));
   item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(item);
  }

  if (result.size()>0)
  {
   StringItem separator=new StringItem("\n------------------------\n",null);
   separator.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(separator);
   StringItem total=new StringItem(getRecordField(0,result.elementAt(result.size()-1).toString()),"="+getRecordField(1,result.elementAt(result.size()-1).toString()));
   total.setLayout(Item.LAYOUT_NEWLINE_AFTER);
   theForm.append(total);
  }

  theForm.addCommand(new Command("Back",Command.BACK,0));
  if (result.size()>0)
  {
   theForm.addCommand(new Command("SMS",Command.OK,1));
  }
  theForm.setCommandListener(this);
  items=result;
  selectedIndex=1;
  return theForm;
 }

 /**
  * Shows the friendly name of each element of items. Selecting an entry keeps its index for
  * startConnect, and Search starts a new scan.
  */
 private Displayable nearbyDevicesList()
 {
  List theList=new List("\u0644\u064a\u0633\u062a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631",Choice.IMPLICIT);
  theList.setFitPolicy(Choice.TEXT_WRAP_ON);
  for (int i=0;i<items.size();i++)
  {
   theList.append(getDeviceName(items.elementAt(i)),null);
  }
  Command backCommand=new Command("Back",Command.BACK,0);
  Command searchCommand=new Command("Search",Command.OK,1);
  theList.addCommand(backCommand);
  theList.addCommand(searchCommand);
  theList.setCommandListener(this);
  return theList;
 }

 /**
  * Send on this form starts the service search for the device chosen before.
  */
 private Displayable transferInfoForm()
 {
  Form theForm=new Form("\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
  theForm.append("\u0627\u0628\u062a\u062f\u0627 \u06af\u0648\u0634\u064a \u0645\u0642\u0635\u062f \u0631\u0627 \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0642\u0631\u0627\u0631 \u062f\u0627\u062f\u0647 \u0648 \u0633\u067e\u0633 Send \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f.");
  Command backCommand=new Command("Back",Command.BACK,0);
  Command sendCommand=new Command("Send",Command.OK,1);
  theForm.addCommand(backCommand);
  theForm.addCommand(sendCommand);
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Ready on this form starts the receiver and shows a waiting screen.
  */
 private Displayable receiveInfoForm()
 {
  Form theForm=new Form("\u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
  theForm.append("\u0628\u0631\u0627\u064a \u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 Ready \u06af\u0648\u0634\u064a \u0634\u0645\u0627 \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u062f\u0631\u064a\u0627\u0641\u062a \u0642\u0631\u0627\u0631 \u06af\u0631\u0641\u062a\u0647 \u0633\u067e\u0633 \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 Send \u062f\u0631 \u06af\u0648\u0634\u064a \u0645\u0628\u062f\u0623 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u062e\u0648\u0627\u0647\u062f \u0634\u062f.");
  Command backCommand=new Command("Back",Command.BACK,0);
  Command readyCommand=new Command("Ready",Command.OK,1);
  theForm.addCommand(backCommand);
  theForm.addCommand(readyCommand);
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Progress screen shared by every background task; its title is the one onCancelWait accepts.
  * Without cancellable it has no commands and no listener.
  */
 private Displayable waitingForm(String text,boolean cancellable)
 {
  Form theForm=new Form("\u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u064a\u062f");
  theForm.append(createGauge(text));
  theForm.append("\u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 Cancel \u0645\u064a \u062a\u0648\u0627\u0646\u064a\u062f \u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0627 \u0644\u063a\u0648 \u06a9\u0646\u064a\u062f");
  // Only with a listener set does Cancel reach commandAction and from there onCancelWait.
  if (cancellable)
  {
   theForm.addCommand(new Command("Cancel",Command.CANCEL,1));
   theForm.setCommandListener(this);
  }
  return theForm;
 }

 /**
  * Confirmation screen shown after a complete receive. Save calls saveReceivedData; Back returns
  * to the features menu without storing anything.
  */
 private Displayable saveReceivedForm()
 {
  Form theForm=new Form("\u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a");
  theForm.append("\u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f \u06a9\u0647 \u062f\u0631 \u0635\u0648\u0631\u062a \u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a\u060c \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0641\u0639\u0644\u064a \u0627\u0632 \u0628\u064a\u0646 \u062e\u0648\u0627\u0647\u062f \u0631\u0641\u062a.");
  Command backCommand=new Command("Back",Command.BACK,0);
  Command saveCommand=new Command("Save",Command.OK,1);
  theForm.addCommand(backCommand);
  theForm.addCommand(saveCommand);
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Prefills the SMS text from items. Format 1 (balance reports) turns name||amount into
  * name=amount, format 2 turns every || into ;, and any other format leaves the box empty. Example
  * for format 1: entries a||300 and t||300 give the lines a=300 and t=300.
  */
 private Displayable smsTextBox(int format)
 {
  // The maximum of 100000 characters is a request; the implementation may allow fewer.
  TextBox theBox=new TextBox("\u0645\u062a\u0646 SMS \u0627\u0631\u0633\u0627\u0644\u064a",null,100000,TextField.ANY);
  switch (format)
  {
   case 1: //account report
    theBox.setString(replaceAll(joinLines(items),"||","="));
    break;
   case 2: //advanced report
    theBox.setString(replaceAll(joinLines(items),"||",";"));
    break;
  }
  Command backCommand=new Command("Back",Command.BACK,0);
  Command okCommand=new Command("OK",Command.OK,1);
  theBox.addCommand(backCommand);
  theBox.addCommand(okCommand);
  theBox.setCommandListener(this);
  return theBox;
 }

 /**
  * Must run while the SMS text box is current, since it reads the text from display.getCurrent().
  * The text goes to a new SmsSender, whose part count is shown before a multiplier label.
  */
 private Displayable smsSendForm()
 {
  String text=((TextBox)display.getCurrent()).getString();
  smsSender=new SmsSender(null,null,text);
  Form theForm=new Form("\u0627\u0631\u0633\u0627\u0644 SMS");
  theForm.append(new TextField(":\u0634\u0645\u0627\u0631\u0647 \u06af\u064a\u0631\u0646\u062f\u0647",null,20,TextField.NUMERIC));
  StringItem costItem=new StringItem(":\u0647\u0632\u064a\u0646\u0647 \u0627\u0631\u0633\u0627\u0644",String.valueOf(smsSender.getPartCount())+" x (\u0647\u0632\u064a\u0646\u0647 \u0647\u0631 SMS)");
  costItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(costItem);
  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.addCommand(new Command("Send",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Index 0 clears TarafHesab (and, through the fall-through, AmalyatRoozaneh too) and index 1
  * clears AmalyatRoozaneh, as deleteRecordsAfterPassword expects.
  */
 private Displayable deleteInfoList()
 {
  List theList=new List("\u0644\u064a\u0633\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a",Choice.IMPLICIT);
  theList.setTicker(new Ticker("\u064a\u06a9\u064a \u0627\u0632 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0632\u064a\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f"));
  theList.append("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628\u0647\u0627",null);
  theList.append("\u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647",null);
  theList.addCommand(new Command("Back",Command.BACK,0));
  theList.setCommandListener(this);
  return theList;
 }

 /**
  * Reads the chosen entry's label from the current list, so it must be built while the delete-info
  * list is still on screen; onListSelect does this by building it inside the setCurrent argument.
  */
 private Displayable deleteInfoForm()
 {
  Form theForm=new Form("\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
  String infoType=((List)display.getCurrent()).getString(selectedIndex);
  StringItem typeItem=new StringItem(":\u0646\u0648\u0639 \u0627\u0637\u0644\u0627\u0639\u0627\u062a",infoType);
  typeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
  theForm.append(typeItem);
  theForm.append(new TextField(":\u0631\u0645\u0632 \u0648\u0631\u0648\u062f",null,4,TextField.PASSWORD|TextField.NUMERIC));
  theForm.append("\n\u0628\u0631\u0627\u064a \u062d\u0641\u0638 \u0627\u0645\u0646\u064a\u062a \u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f.");
  theForm.append("\n\u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f\u060c \u0627\u0637\u0644\u0627\u0639\u0627\u062a\u064a \u06a9\u0647 \u062d\u0630\u0641 \u0634\u0648\u0646\u062f \u062f\u064a\u06af\u0631 \u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u06af\u0634\u062a \u0646\u062e\u0648\u0627\u0647\u0646\u062f \u0628\u0648\u062f");
  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.addCommand(new Command("Del",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Three 4-digit numeric password fields, read by position in changePassword.
  */
 private Displayable changePasswordForm()
 {
  Form theForm=new Form("\u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f");
  theForm.append(new TextField(":\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0642\u062f\u064a\u0645",null,4,TextField.PASSWORD|TextField.NUMERIC));
  theForm.append(new TextField(":\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u062c\u062f\u064a\u062f",null,4,TextField.PASSWORD|TextField.NUMERIC));
  theForm.append(new TextField(":\u062a\u06a9\u0631\u0627\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u062c\u062f\u064a\u062f",null,4,TextField.PASSWORD|TextField.NUMERIC));
  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.addCommand(new Command("OK",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Shows the stored serial in item 0 and a 14-character code field in item 1, which activateApp
  * reads. The user must replace the placeholder text with the code.
  */
 private Displayable activationForm()
 {
  Form theForm=new Form("\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647");
  theForm.append(new StringItem(":\u0633\u0631\u064a\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647",readSetting("SSerial")));
  theForm.append(new TextField(":\u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a","xxxx-xxxx-xxxx",14,TextField.ANY));
  theForm.append(activationInstructions());
  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.addCommand(new Command("OK",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * First screen after startup. OK checks the 4-digit password and Exit ends the MIDlet.
  */
 private Displayable loginForm()
 {
  Form theForm=new Form("\u0648\u0631\u0648\u062f \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647");
  theForm.append(new TextField(":\u0631\u0645\u0632 \u0648\u0631\u0648\u062f",null,4,TextField.PASSWORD|TextField.NUMERIC));
  theForm.append("\n\u0631\u0645\u0632 \u067e\u064a\u0634 \u0641\u0631\u0636 0000 \u0627\u0633\u062a. \u0628\u0631\u0627\u064a \u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u067e\u064a\u0634 \u0641\u0631\u0636 \u0628\u0647 [\u0627\u0645\u06a9\u0627\u0646\u0627\u062a > \u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f] \u0645\u0631\u0627\u062c\u0639\u0647 \u06a9\u0646\u064a\u062f.");
  theForm.addCommand(new Command("Exit",Command.EXIT,0));
  theForm.addCommand(new Command("OK",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Report filter form, read by position in validateReportPeriod and buildReport. Item 0 lists
  * every account name after a leading all-accounts entry.
  */
 private Displayable reportParamsForm()
 {
  Form theForm=new Form("\u062a\u0639\u064a\u064a\u0646 \u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u064a \u06af\u0632\u0627\u0631\u0634");
  ChoiceGroup customerItem=new ChoiceGroup("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628",Choice.POPUP);
  // This first entry is index 0, which buildReport treats as all accounts, so account names start
  // at index 1.
  customerItem.append("\u062a\u0645\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628\u0647\u0627",null);
  Vector v=readRecords("TarafHesab");
  for (int i=0;i<v.size();i++)
  {
   customerItem.append(getRecordField(0,v.elementAt(i).toString()),null);
  }
  theForm.append(customerItem);

  // The defaults cover the whole text range for two-digit parts, so an untouched form includes
  // every date.
  theForm.append(new TextField(":\u0627\u0632 \u062a\u0627\u0631\u064a\u062e","00/00/00",8,TextField.ANY));
  theForm.append(new TextField(":\u062a\u0627 \u062a\u0627\u0631\u064a\u062e","99/99/99",8,TextField.ANY));

  // The default bounds 0 and 999999999 include every stored magnitude below one billion.
  theForm.append(new TextField(":\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a","0",10,TextField.NUMERIC));
  theForm.append(new TextField(":\u062d\u062f\u0627\u06a9\u062b\u0631 \u0645\u0628\u0644\u063a","999999999",10,TextField.NUMERIC));

  ChoiceGroup operationTypeChoice=new ChoiceGroup("\u0646\u0648\u0639 \u0639\u0645\u0644\u064a\u0627\u062a",Choice.EXCLUSIVE);
  operationTypeChoice.append("\u0647\u0631 \u062f\u0648",null);
  operationTypeChoice.append("\u0641\u0642\u0637 \u0628\u062f\u0647\u06a9\u0627\u0631\u064a",null);
  operationTypeChoice.append("\u0641\u0642\u0637 \u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631\u064a",null);
  theForm.append(operationTypeChoice);

  theForm.addCommand(new Command("Back",Command.BACK,0));
  theForm.addCommand(new Command("OK",Command.OK,1));
  theForm.setCommandListener(this);
  return theForm;
 }

 /**
  * Runs buildReport against the parameter form, which must still be current. items takes the
  * result entries, and selectedIndex 2 selects the ; format for SMS.
  */
 private Displayable reportResultForm()
 {
  Form theForm=new Form("\u0646\u0645\u0627\u064a\u0634 \u06af\u0632\u0627\u0631\u0634");
  Vector result=buildReport();

  for (int i=0;i<result.size();i++)
  {
   theForm.append(result.elementAt(i).toString()+"\n------------------------\n");
  }

  theForm.addCommand(new Command("Back",Command.BACK,0));
  if (result.size()>0)
  {
   theForm.addCommand(new Command("SMS",Command.OK,1));
  }
  theForm.setCommandListener(this);
  items=result;
  selectedIndex=2;
  return theForm;
 }

 /**
  * Handles a selection in an implicit list by dispatching on the list's title, then on the
  * selected index or on the record ID that items holds at that index.
  */
 private void onListSelect()
 {
  List theList=(List)display.getCurrent();
  String listTitle=theList.getTitle();

  // Lists from buildRecordList and buildDailyOperationsList start without a title; the screen
  // factories set one before showing them.
  if (listTitle==null)
   return;
  if (listTitle.compareTo("\u0645\u0646\u0648\u064a \u0627\u0635\u0644\u064a")==0)
  {
   switch (theList.getSelectedIndex())
   {
    case 0:
     display.setCurrent(accountMenu());
     break;
    case 1:
     display.setCurrent(operationsMenu());
     break;
    case 2:
     display.setCurrent(reportMenu());
     break;
    case 3:
     display.setCurrent(featuresMenu());
     break;
    case 4:
     display.setCurrent(activationForm());
     break;
   }
  }
  else if (listTitle.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0647\u0627")==0)
  {
   switch (theList.getSelectedIndex())
   {
    case 0:
     display.setCurrent(newAccountForm());
     break;
    case 1:
     display.setCurrent(accountListScreen("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628"));
     break;
    case 2:
     display.setCurrent(accountListScreen("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628"));
     break;
   }
  }
  else if (listTitle.compareTo("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0)
  {
   Integer theItem;
   // The list index picks the record ID that buildRecordList stored at the same position.
   theItem=(Integer)items.elementAt(theList.getSelectedIndex());
   display.setCurrent(editAccountForm(theItem.intValue()));
  }
  else if (listTitle.compareTo("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0)
  {
   Alert theAlert=new Alert("\u0647\u0634\u062f\u0627\u0631","\u062f\u0631 \u0635\u0648\u0631\u062a \u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u062a\u0645\u0627\u0645 \u0639\u0645\u0644\u064a\u0627\u062a \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u0622\u0646 \u0646\u064a\u0632 \u062d\u0630\u0641 \u062e\u0648\u0627\u0647\u062f \u0634\u062f.",null,AlertType.WARNING);
   theAlert.setTimeout(Alert.FOREVER);
   Integer theItem=(Integer)items.elementAt(theList.getSelectedIndex());
   display.setCurrent(theAlert,deleteAccountForm(theItem.intValue()));
  }
  else if (listTitle.compareTo("\u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647")==0)
  {
   switch (theList.getSelectedIndex())
   {
    case 0:
     display.setCurrent(accountListScreen("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f"));
     break;
    case 1:
     display.setCurrent(accountListScreen("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647"));
     break;
    case 2:
     display.setCurrent(accountListScreen("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647"));
     break;
   }
  }
  else if (listTitle.compareTo("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f")==0)
  {
   Integer theItem;
   theItem=(Integer)items.elementAt(theList.getSelectedIndex());
   display.setCurrent(newOperationForm(theItem.intValue()));
  }
  else if (listTitle.compareTo("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0)
  {
   // Here the selected name is kept rather than its ID, because operations are matched by name in
   // their first field.
   currentAccount=theList.getString(theList.getSelectedIndex());
   display.setCurrent(operationListScreen("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a"));
  }
  else if (listTitle.compareTo("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a")==0)
  {
   Integer theItem;
   theItem=(Integer)items.elementAt(theList.getSelectedIndex());
   display.setCurrent(editOperationForm(theItem.intValue()));
  }
  else if (listTitle.compareTo("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0)
  {
   currentAccount=theList.getString(theList.getSelectedIndex());
   display.setCurrent(operationListScreen("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a"));
  }
  else if (listTitle.compareTo("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a")==0)
  {
   Integer theItem;
   theItem=(Integer)items.elementAt(theList.getSelectedIndex());
   display.setCurrent(deleteOperationForm(theItem.intValue()));
  }
  else if (listTitle.compareTo("\u06af\u0632\u0627\u0631\u0634\u0627\u062a")==0)
  {
   switch (theList.getSelectedIndex())
   {
    case 0:
     display.setCurrent(debtorReport());
     break;
    case 1:
     display.setCurrent(creditorReport());
     break;
    case 2:
     // The filtered report needs activation; otherwise the info alert appears over the current
     // menu.
     if (!activated)
      display.setCurrent(inactiveFeatureAlert());
     else
      display.setCurrent(reportParamsForm());
     break;
   }
  }
  else if (listTitle.compareTo("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a")==0)
  {
   switch (theList.getSelectedIndex())
   {
    case 0:
     if (!activated)
      display.setCurrent(inactiveFeatureAlert());
     else
      display.setCurrent(changePasswordForm());
     break;
    case 1:
     if (!activated)
      display.setCurrent(inactiveFeatureAlert());
     else
      display.setCurrent(deleteInfoList());
     break;
    case 2:
     if (!activated)
      display.setCurrent(inactiveFeatureAlert());
     else
     {
      Alert theAlert=new Alert("\u0647\u0634\u062f\u0627\u0631","\u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f \u06a9\u0647 \u062c\u0647\u062a \u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627\u064a\u062f \u0628\u0644\u0648\u062a\u0648\u062b \u0645\u0648\u0628\u0627\u064a\u0644\u062a\u0627\u0646 \u0641\u0639\u0627\u0644 \u0628\u0627\u0634\u062f.",null,AlertType.WARNING);
      theAlert.setTimeout(Alert.FOREVER);
      // Clears items so the device list starts empty until a scan fills it.
      items.removeAllElements();
      display.setCurrent(theAlert,nearbyDevicesList());
     }
     break;
    // Receiving has no activation check, unlike the other three feature entries.
    case 3:
     Alert theAlert=new Alert("\u0647\u0634\u062f\u0627\u0631","\u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f \u06a9\u0647 \u062c\u0647\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627\u064a\u062f \u0628\u0644\u0648\u062a\u0648\u062b \u0645\u0648\u0628\u0627\u064a\u0644\u062a\u0627\u0646 \u0641\u0639\u0627\u0644 \u0628\u0627\u0634\u062f.",null,AlertType.WARNING);
     theAlert.setTimeout(Alert.FOREVER);
     display.setCurrent(theAlert,receiveInfoForm());
   }
  }
  else if (listTitle.compareTo("\u0644\u064a\u0633\u062a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631")==0)
  {
   // The device index is kept for startConnect, which reads the RemoteDevice from items at this
   // position.
   selectedIndex=theList.getSelectedIndex();
   display.setCurrent(transferInfoForm());
  }
  else if (listTitle.compareTo("\u0644\u064a\u0633\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
  {
   // The index becomes the selection passed to deleteRecordsAfterPassword. Choosing index 0 shows
   // a warning alert first.
   selectedIndex=theList.getSelectedIndex();
   if (selectedIndex==0)
   {
    Alert theAlert=new Alert("\u0647\u0634\u062f\u0627\u0631","\u062f\u0631 \u0635\u0648\u0631\u062a \u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628\u0647\u0627\u060c \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647 \u0646\u064a\u0632 \u062d\u0630\u0641 \u062e\u0648\u0627\u0647\u062f \u0634\u062f.",null,AlertType.WARNING);
    theAlert.setTimeout(Alert.FOREVER);
    display.setCurrent(theAlert,deleteInfoForm());
   }
   else display.setCurrent(deleteInfoForm());
  }
 }

 /**
  * Maps the current screen's title to the screen that Back and the success alerts lead to. Most
  * branches build a new screen; the SMS form and the report result return saved objects, and an
  * unknown title keeps the current screen.
  */
 private Displayable getReturnScreen()
 {
  String legend=display.getCurrent().getTitle();

  if (legend.compareTo("\u062f\u0631\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647")==0)
   return mainMenu();

  if (legend.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0647\u0627")==0)
   return mainMenu();
  else if (legend.compareTo("\u0639\u0645\u0644\u064a\u0627\u062a \u0631\u0648\u0632\u0627\u0646\u0647")==0)
   return mainMenu();
  else if (legend.compareTo("\u06af\u0632\u0627\u0631\u0634\u0627\u062a")==0)
   return mainMenu();
  else if (legend.compareTo("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a")==0)
   return mainMenu();
  else if (legend.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u062c\u062f\u064a\u062f")==0)
   return accountMenu();
  else if (legend.compareTo("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0)
   return accountMenu();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0)
   return accountMenu();
  else if (legend.compareTo("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f")==0)
   return operationsMenu();
  else if (legend.compareTo("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0)
   return operationsMenu();
  else if (legend.compareTo("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a")==0)
   return operationsMenu();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0)
   return operationsMenu();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647 - \u0644\u064a\u0633\u062a \u0639\u0645\u0644\u064a\u0627\u062a")==0)
   return operationsMenu();
  else if (legend.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0628\u062f\u0647\u06a9\u0627\u0631 \u0648 \u0645\u0628\u0644\u063a")==0)
   return reportMenu();
  else if (legend.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0628\u0633\u062a\u0627\u0646\u06a9\u0627\u0631 \u0648 \u0645\u0628\u0644\u063a")==0)
   return reportMenu();
  else if (legend.compareTo("\u0644\u064a\u0633\u062a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631")==0)
   return featuresMenu();
  else if (legend.compareTo("\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   return featuresMenu();
  else if (legend.compareTo("\u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   return featuresMenu();
  else if (legend.compareTo("\u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a")==0)
   return featuresMenu();
  else if (legend.compareTo("\u0645\u062a\u0646 SMS \u0627\u0631\u0633\u0627\u0644\u064a")==0)
   return reportMenu();
  else if (legend.compareTo("\u0627\u0631\u0633\u0627\u0644 SMS")==0)
   return smsBox;
  else if (legend.compareTo("\u0644\u064a\u0633\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   return featuresMenu();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   return deleteInfoList();
  else if (legend.compareTo("\u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f")==0)
   return featuresMenu();
  else if (legend.compareTo("\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647")==0)
   return mainMenu();
  else if (legend.compareTo("\u062a\u0639\u064a\u064a\u0646 \u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u064a \u06af\u0632\u0627\u0631\u0634")==0)
   return reportMenu();
  else if (legend.compareTo("\u0646\u0645\u0627\u064a\u0634 \u06af\u0632\u0627\u0631\u0634")==0)
   return lastForm;
  else
   return display.getCurrent();
 }

 /**
  * Handles OK-type commands by the current screen's title: saves, deletions, starting background
  * tasks, password checks, activation and running the filtered report.
  */
 private void onFormOk()
 {
  String legend=display.getCurrent().getTitle();

  // A null title means an untitled screen, and there is nothing to do for it.
  if (legend==null)
   return;
  if (legend.compareTo("\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u062c\u062f\u064a\u062f")==0) saveNewAccount();
  else if (legend.compareTo("\u0627\u0635\u0644\u0627\u062d \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0) saveAccountEdit();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628")==0) deleteAccount();
  else if (legend.compareTo("\u0639\u0645\u0644\u064a\u0627\u062a \u062c\u062f\u064a\u062f")==0) saveNewOperation();
  else if (legend.compareTo("\u0627\u0635\u0644\u0627\u062d \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0) saveOperationEdit();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0639\u0645\u0644\u064a\u0627\u062a \u06af\u0630\u0634\u062a\u0647")==0) deleteOperation();
  else if (legend.compareTo("\u0644\u064a\u0633\u062a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631")==0)
   {display.setCurrent(waitingForm("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648\u064a \u06af\u0648\u0634\u064a\u0647\u0627\u064a \u0645\u062c\u0627\u0648\u0631",true));startScan();}
  else if (legend.compareTo("\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   {display.setCurrent(waitingForm("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648\u064a \u0645\u0642\u0635\u062f",true));startConnect();}
  else if (legend.compareTo("\u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   {display.setCurrent(waitingForm("\u0622\u0645\u0627\u062f\u0647 \u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a",true));startReceive();}
  else if (legend.compareTo("\u0630\u062e\u064a\u0631\u0647 \u06a9\u0631\u062f\u0646 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a")==0)
   saveReceivedData();
  else if (legend.compareTo("\u0645\u062a\u0646 SMS \u0627\u0631\u0633\u0627\u0644\u064a")==0)
   {smsBox=(TextBox)display.getCurrent();display.setCurrent(smsSendForm());}
  else if (legend.compareTo("\u0627\u0631\u0633\u0627\u0644 SMS")==0)
   sendSms();
  else if (legend.compareTo("\u062d\u0630\u0641 \u0627\u0637\u0644\u0627\u0639\u0627\u062a")==0)
   deleteRecordsAfterPassword(selectedIndex);
  else if (legend.compareTo("\u062a\u063a\u064a\u064a\u0631 \u0631\u0645\u0632 \u0648\u0631\u0648\u062f")==0)
   changePassword();
  else if (legend.compareTo("\u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647")==0)
   activateApp();
  else if (legend.compareTo("\u0648\u0631\u0648\u062f \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647")==0)
   loginCheck();
  else if (legend.compareTo("\u062a\u0639\u064a\u064a\u0646 \u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u064a \u06af\u0632\u0627\u0631\u0634")==0)
   if (validateReportPeriod())
   {
    // The parameter form is saved before it is replaced, so Back from the results restores it.
    // reportResultForm reads it through display.getCurrent() while it is still shown.
    lastForm=(Form)display.getCurrent();
    display.setCurrent(reportResultForm());
   }
 }

 /**
  * Only the waiting form accepts Cancel. The flag is read by the worker in run(), which stops the
  * task and shows the features menu.
  */
 private void onCancelWait()
 {
  String legend=display.getCurrent().getTitle();

  if (legend==null)
   return;
  if (legend.compareTo("\u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u064a\u062f")==0)
  {
   cancelled=true;
  }
 }

 /**
  * Opens the SMS text for the report on screen, using the format number that report stored in
  * selectedIndex.
  */
 private void sendSmsFromReport()
 {
  if (!activated)
   display.setCurrent(inactiveFeatureAlert());
  else
   display.setCurrent(smsTextBox(selectedIndex));
 }

 /**
  * Routes commands by type first. OK commands labelled SMS come only from the three report
  * screens, every other OK goes to onFormOk, and SELECT_COMMAND comes from implicit lists.
  */
 public void commandAction(Command c, Displayable s)
 {
  if (c.getCommandType()==Command.EXIT)
  {
   notifyDestroyed();
  }
  else if (c.getCommandType()==Command.HELP)
  {
   display.setCurrent(aboutForm());
  }
  else if (c.getCommandType()==Command.BACK)
  {
   display.setCurrent(getReturnScreen());
  }
  else if (c.getCommandType()==Command.OK)
  {
   if (c.getLabel().compareTo("SMS")==0)
    sendSmsFromReport();
   else
    onFormOk();
  }
  else if (c.getCommandType()==Command.CANCEL)
  {
   onCancelWait();
  }
  else
  if (c==List.SELECT_COMMAND)
   onListSelect();
 }

 /**
  * Runs setup only on the first call; later calls after a pause leave the current screen as it is.
  */
 public void startApp()
 {
  if (display==null)
  {
   // checkActivation runs before ensureDefaultSettings, so on a first run it finds no Setting
   // store and leaves activated false before the defaults are written.
   checkActivation();
   ensureDefaultSettings();
   display=Display.getDisplay(this);
   // The unregistered warning is shown first and leads on to the login form; an activated start
   // goes straight to login.
   if (!activated)
    display.setCurrent(unregisteredAlert(),loginForm());
   else
    display.setCurrent(loginForm());
  }
 }

 /**
  * No state is saved or released on pause.
  */
 public void pauseApp()
 {
 }

 /**
  * Nothing is closed here; the storage helpers open and close their stores within each call
  * instead of keeping them open.
  */
 public void destroyApp(boolean unconditional)
 {
 }

 /**
  * Worker body: polls the task chosen by state until it reports done. If cancelled is set it stops
  * the task and returns to the features menu; otherwise it hands over to handleTaskResult. The
  * loops poll continuously without sleeping.
  */
 public void run()
 {
  //wait for the running task, stopping it when the user cancels
  switch (state)
  {
   // The scanner and the service searcher signal completion through finished; the sender and
   // receiver through stopped.
   case 0:
    while (!discoverTask.finished)
     if (cancelled)
     {
      discoverTask.stop();
      display.setCurrent(featuresMenu());
      return;
     }
    break;
   case 1:
    while (!connectTask.finished)
     if (cancelled)
     {
      connectTask.stop();
      display.setCurrent(featuresMenu());
      return;
     }
    break;
   // The cancel path returns early, so handleTaskResult never runs for a cancelled transfer and no
   // result alert appears.
   case 2:
    while (!sendTask.stopped)
     if (cancelled)
     {
      sendTask.stop();
      display.setCurrent(featuresMenu());
      return;
     }
    break;
   case 3:
    while (!receiveTask.stopped)
     if (cancelled)
     {
      receiveTask.stop();
      display.setCurrent(featuresMenu());
      return;
     }
    break;
  }
  // State 4 matches no case and reaches this call at once, because sendSms has already called
  // send() before the worker started.
  handleTaskResult();
 }
}
