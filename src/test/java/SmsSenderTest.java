/*
 * Checks how many message parts a text needs for its length and script, and checks a real send.
 * The send's delivery is caught by pointing System.out at a buffer for the length of the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * SmsSender, the part of job 11 behind the activation gate: the part count shown on the send
 * form, and the send itself through the SMS stand-in.
 */
public class SmsSenderTest
{
 static String repeat(char c,int count)
 {
  // A new char array holds only '\0', so replacing that char yields count copies of c.
  return new String(new char[count]).replace('\0',c);
 }

 @Test
 public void unicodeTextFitsFewerCharactersInAPart()
 {
  assertEquals(1,new SmsSender(null,null,repeat('a',100)).getPartCount());
  assertEquals(2,new SmsSender(null,null,repeat('a',200)).getPartCount());
  // One character outside Latin pushes 100 characters into two parts, where 100 plain ones fit in
  // one.
  assertEquals(2,new SmsSender(null,null,repeat('a',99)+"\u0628").getPartCount());
 }

 @Test
 public void sendDeliversTheAddressAndTheText() throws Exception
 {
  PrintStream out=System.out;
  ByteArrayOutputStream delivered=new ByteArrayOutputStream();
  // Delivery appears as a line on System.out, so output is captured here.
  System.setOut(new PrintStream(delivered,true,"UTF-8"));
  SmsSender sender=new SmsSender("09120000000","3140","Ali=500");
  try
  {
   sender.send();
   long end=System.currentTimeMillis()+5000;
   // send may return before delivery, so the test waits up to five seconds for output or an error.
   while (delivered.size()==0 && sender.error==null && System.currentTimeMillis()<end)
    Phone.sleep(20);
  }
  finally
  {
   // This restores the real stream even if the send throws.
   System.setOut(out);
  }
  assertNull(sender.error);
  assertTrue(delivered.toString("UTF-8").startsWith("SMS to sms://09120000000:3140: Ali=500"));
 }
}
