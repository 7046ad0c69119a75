/*
 * Runs the receive screen and the Bluetooth helper classes against a second phone, which runs
 * OtherPhone in its own JVM. Both JVMs share one emulated Bluetooth server, started once per
 * class. A payload is strings sent in order: the account count, the account names, the operation
 * count, then operation records. The waitingPhone helper brings the app to its waiting screen, and
 * sentAndSaved then blocks until the other process exits, so the received alert is already due
 * when it is awaited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Receiving data from another phone (job 16) over the emulated Bluetooth, and the helper classes
 * that carry it: DeviceScanner, ServiceSearcher, DataSender and DataReceiver.
 */
public class TransferTest
{
 static final String WAIT="\u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u064a\u062f";
 static final String RECEIVED="\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0634\u062f.";
 static final String RECEIVED_SAVED="\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u064a\u0627\u0641\u062a\u064a \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u0630\u062e\u064a\u0631\u0647 \u0634\u062f.";
 static final String NOT_ALL_RECEIVED="\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0647 \u0637\u0648\u0631 \u06a9\u0627\u0645\u0644 \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u0634\u062f.";
 static final String NOTHING_TO_STORE="\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0631\u0633\u0627\u0644\u064a \u062d\u0627\u0648\u064a \u0647\u064a\u0686 \u062f\u0627\u062f\u0647 \u0627\u064a \u0646\u064a\u0633\u062a! \u062f\u0631 \u0646\u062a\u064a\u062c\u0647 \u0647\u064a\u0686 \u062a\u063a\u064a\u064a\u0631\u064a \u0627\u0639\u0645\u0627\u0644 \u0646\u0634\u062f.";
 static final String NO_RECORDS="\u0645\u0642\u0635\u062f \u0622\u0645\u0627\u062f\u0647 \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u064a\u0633\u062a.";

 /**
  * This must run before any phone or LocalDevice is used, so this JVM joins the emulator; later
  * calls return at once.
  */
 @BeforeClass
 public static void emulator() throws Exception
 {
  OtherPhone.startEmulator();
 }

 /** A logged-in phone with one account, waiting to receive. */
 static Phone waitingPhone()
 {
  Phone phone=Phone.loggedIn();
  phone.addAccount("Old");
  // Row 3 of the main menu, then row 3 of that menu, which leads to an alert before the Ready key.
  phone.pick(3,3);
  phone.dismiss();
  assertEquals(WAIT,phone.press("Ready").getTitle());
  return phone;
 }

 /** Another phone sends the payload, the waiting phone says it is received, and the user saves it. */
 static Phone sentAndSaved(String... payload) throws Exception
 {
  Phone phone=waitingPhone();
  // The service UUID goes first, and the payload strings follow it.
  String[] args=new String[payload.length+1];
  args[0]=OtherPhone.SERVICE;
  System.arraycopy(payload,0,args,1,payload.length);
  OtherPhone.run(args);
  phone.expectAlert(RECEIVED);
  phone.press("Save");
  return phone;
 }

 @Test
 public void receiveAndSave() throws Exception
 {
  // One account, Ali, then one operation record for Ali.
  Phone phone=sentAndSaved("1","Ali","1","Ali||86/03/05||-500||rent");
  assertEquals(Phone.FEATURES,phone.expectAlert(RECEIVED_SAVED).getTitle());
  phone.press("Back");
  phone.pick(0,1);
  // The Old account made by waitingPhone is gone, so saving replaces the local data rather than
  // merging it.
  assertEquals(Arrays.asList("Ali"),phone.rows());
  phone.press("Back");
  phone.press("Back");
  phone.pick(1,1);
  phone.pick("Ali");
  // The list shows the date and the amount without its sign, followed by a marker.
  assertEquals(Arrays.asList("86/03/05   500 (\u0628\u062f)"),phone.rows());
 }

 @Test
 public void cancelWhileWaiting()
 {
  Phone phone=waitingPhone();
  assertEquals(Phone.FEATURES,phone.press("Cancel").getTitle());
 }

 @Test
 public void aSenderThatStopsShortIsReported() throws Exception
 {
  Phone phone=waitingPhone();
  // With "short", the other phone announces a count of 2 but writes only "1".
  OtherPhone.run(OtherPhone.SERVICE,"short","1","Ali");
  assertEquals(Phone.FEATURES,phone.expectAlert(NOT_ALL_RECEIVED).getTitle());
  // A transfer that is cut short leaves the store untouched.
  assertEquals(Arrays.asList("Old"),Phone.records(JobsTest.ACCOUNTS));
 }

 @Test
 public void payloadOfOnlyTheCountsKeepsLocalData() throws Exception
 {
  // Zero accounts and zero operations give nothing to store.
  Phone phone=sentAndSaved("0","0");
  assertEquals(Phone.FEATURES,phone.expectAlert(NOTHING_TO_STORE).getTitle());
  assertEquals(Arrays.asList("Old"),Phone.records(JobsTest.ACCOUNTS));
 }

 @Test
 public void countsThatDoNotFitThePayloadAreAnError() throws Exception
 {
  // Four operations are announced, but only one record follows.
  Phone phone=sentAndSaved("1","Ali","4","Ali||86/03/05||-500||rent");
  assertEquals(Phone.FEATURES,phone.expectAlert(Phone.ERROR).getTitle());
  assertEquals(Arrays.asList("Old"),Phone.records(JobsTest.ACCOUNTS));
 }

 @Test
 public void scannerSearcherAndSenderReachTheReceiver() throws Exception
 {
  // The receiver offers the service from this JVM, so the scan in the other process must find this
  // device.
  DataReceiver receiver=new DataReceiver();
  receiver.uuid=OtherPhone.SERVICE;
  receiver.start();
  Vector<String> printed=OtherPhone.run(OtherPhone.SERVICE,"a","b","c");
  assertTrue(printed.toString(),printed.contains("device "+LocalDevice.getLocalDevice().getBluetoothAddress()));
  // The sender reports all three items, a, b and c, as sent.
  assertTrue(printed.toString(),printed.contains("sent 3"));
  long end=System.currentTimeMillis()+10000;
  while (!receiver.stopped && System.currentTimeMillis()<end)
   Phone.sleep(20);
  // The count that came first over the link matches the items sent.
  assertEquals(3,receiver.expectedCount);
  assertEquals(Arrays.asList("a","b","c"),receiver.received);

  // The same receiver restarts, and the received list holds only the new item, so each start
  // resets it.
  receiver.start();
  OtherPhone.run(OtherPhone.SERVICE,"d");
  end=System.currentTimeMillis()+10000;
  while (!receiver.stopped && System.currentTimeMillis()<end)
   Phone.sleep(20);
  assertEquals(Arrays.asList("d"),receiver.received);
 }

 @Test
 public void senderStopsWithTheErrorWhenNoPhoneAnswers()
 {
  DataSender sender=new DataSender();
  // No phone on the emulator answers at this address.
  sender.url="btspp://0B1000000099:1;authenticate=false;encrypt=false;master=false";
  sender.items=new Vector<String>(Arrays.asList("a"));
  sender.start();
  long end=System.currentTimeMillis()+10000;
  while (!sender.stopped && System.currentTimeMillis()<end)
   Phone.sleep(20);
  assertTrue(sender.stopped);
  assertEquals(0,sender.sentCount);
  assertTrue(sender.error!=null);
 }

 @Test
 public void searcherWithoutBluetoothFinishesWithTheError() throws Exception
 {
  // With no arguments, the other phone clears the emulator stack and so has no Bluetooth to search
  // with.
  Vector<String> printed=OtherPhone.run();
  String last=printed.lastElement();
  assertTrue(printed.toString(),last.startsWith("error ") && !last.equals("error null"));
 }

 @Test
 public void searcherSaysWhenThePhoneOffersNoSuchService() throws Exception
 {
  DataReceiver receiver=new DataReceiver();
  receiver.uuid=OtherPhone.SERVICE;
  receiver.start();
  Vector<String> printed=OtherPhone.run("11112222333344445555666677778888","a");
  // Stopping withdraws the service before any later test.
  receiver.stop();
  assertTrue(printed.toString(),printed.contains("message "+NO_RECORDS));
 }
}
