import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A second phone on the BlueCove emulator, in a JVM of its own: it finds the nearby phones, looks
 * on each for a service, and sends strings to the first that offers it, with the program's own
 * DeviceScanner, ServiceSearcher and DataSender. The test JVM is the first phone; it serves the
 * emulator to both. With "short" before the strings it announces them all but sends only the
 * first; with no arguments it is a phone without Bluetooth.
 */
public class OtherPhone
{
 static final String SERVICE="66ca80886d1f11d88526000bdb544cb1";
 private static String port;

 /** Starts the emulated Bluetooth server in this JVM, once, and makes this JVM a phone on it. */
 static synchronized void startEmulator() throws Exception
 {
  if (port!=null)
   return;
  ServerSocket free=new ServerSocket(0);
  port=String.valueOf(free.getLocalPort());
  free.close();
  System.setProperty("bluecove.stack","emulator");
  System.setProperty("bluecove.emu.rmiRegistryHost","localhost");
  System.setProperty("bluecove.emu.rmiRegistryPort",port);
  com.intel.bluetooth.rmi.Server.start(port);
 }

 /** Runs the other phone with a service UUID and the strings to send; returns what it printed. */
 static Vector<String> run(String... args) throws Exception
 {
  Vector<String> command=new Vector<String>();
  command.addElement(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java");
  command.addElement("-Dbluecove.stack=emulator");
  command.addElement("-Dbluecove.emu.rmiRegistryHost=localhost");
  command.addElement("-Dbluecove.emu.rmiRegistryPort="+port);
  command.addElement("-cp");
  command.addElement(System.getProperty("java.class.path"));
  command.addElement("OtherPhone");
  for (String arg:args)
   command.addElement(arg);
  Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
  BufferedReader output=new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"));
  Vector<String> lines=new Vector<String>();
  for (String line=output.readLine();line!=null;line=output.readLine())
   lines.addElement(line);
  process.waitFor();
  return lines;
 }

 public static void main(String[] args) throws Exception
 {
  System.setOut(new java.io.PrintStream(System.out,true,"UTF-8"));
  if (args.length==0)
  {
   System.clearProperty("bluecove.stack");
   ServiceSearcher searcher=new ServiceSearcher();
   searcher.uuid=SERVICE;
   searcher.start();
   while (!searcher.finished)
    Thread.sleep(20);
   System.out.println("error "+searcher.error);
   System.exit(0);
  }
  DeviceScanner scanner=new DeviceScanner();
  scanner.start();
  while (!scanner.finished)
   Thread.sleep(20);
  for (int i=0;i<scanner.devices.size();i++)
  {
   RemoteDevice device=(RemoteDevice)scanner.devices.elementAt(i);
   System.out.println("device "+device.getBluetoothAddress());
   ServiceSearcher searcher=new ServiceSearcher();
   searcher.uuid=args[0];
   searcher.device=device;
   searcher.start();
   while (!searcher.finished)
    Thread.sleep(20);
   if (searcher.url==null)
   {
    System.out.println("message "+searcher.message);
    continue;
   }
   System.out.println("url "+searcher.url);
   if (args[1].equals("short"))
   {
    StreamConnection connection=(StreamConnection)Connector.open(searcher.url);
    DataOutputStream output=connection.openDataOutputStream();
    output.writeInt(args.length-2);
    output.writeUTF(args[2]);
    output.close();
    connection.close();
    break;
   }
   DataSender sender=new DataSender();
   sender.url=searcher.url;
   sender.items=new Vector();
   for (int j=1;j<args.length;j++)
    sender.items.addElement(args[j]);
   sender.start();
   while (!sender.stopped)
    Thread.sleep(20);
   System.out.println("sent "+sender.sentCount);
   break;
  }
  System.exit(0);
 }
}
