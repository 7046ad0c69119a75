import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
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
 static final String NOTICE="\u0627\u0637\u0644\u0627\u0639\u064a\u0647";
 static final String WRONG_PASSWORD="\u0631\u0645\u0632 \u0648\u0631\u0648\u062f \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.";
 static final String ABOUT="\u062f\u0631\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647";
 static final String NAME_NEEDED="\u0646\u0627\u0645 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0631\u0627 \u0628\u0627\u064a\u062f \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f!";
 static final String NAME_EXISTS="\u0627\u064a\u0646 \u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f!";
 static final String INCOMPLETE="\u062f\u0627\u062f\u0647 \u0647\u0627 \u0646\u0627\u0642\u0635 \u0627\u0633\u062a!";
 static final String TOTAL="\u062c\u0645\u0639 \u06a9\u0644";
 static final String WRONG_ACTIVATION_CODE="\u06a9\u062f \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u064a \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a.";
 static final String ACCOUNTS="TarafHesab";
 static final String OPERATIONS="AmalyatRoozaneh";

 @Test
 public void startAndLogIn()
 {
  Phone phone=Phone.start();
  assertEquals(NOTICE,phone.current().getTitle());
  assertEquals(Phone.LOGIN,phone.dismiss().getTitle());

  phone.type(0,"1234");
  phone.press("OK");
  assertEquals(Phone.LOGIN,phone.expectAlert(WRONG_PASSWORD).getTitle());
  phone.type(0,"");
  phone.press("OK");
  phone.expectAlert(WRONG_PASSWORD);

  phone.type(0,"0000");
  assertEquals(Phone.MAIN_MENU,phone.press("OK").getTitle());
 }

}
