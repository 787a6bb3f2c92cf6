/*
 * Checks files against MD5 checksum lists and reports each match or mismatch in a Swing window, or
 * on standard output with --stdout. main builds the frame, then passes each argument to verify, or
 * the directory holding the class or its jar if there are none. verify walks the .md5 files and
 * hands each one to verifyFile. Static counters, labels and a TreeMap of names already seen are
 * shared by all these calls, so main must set them up first.
 */
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class MD5Verify
{
private static boolean stdout=false;
private static TreeMap treeMap;
private static int errors=0,OKs=0;
private static JFrame frame;
private static JTextArea textArea;
private static JScrollPane scrollPane;
private static JLabel errorLabel, OKLabel;

/**
 * Builds lowercase hex, two characters per byte: a nibble below 10 adds '0', otherwise it adds 'W'
 * (87), so 10 becomes 97, which is 'a'; the byte 0x3F gives "3f".
 */
static String bytesToHex (byte[] b)
{
String result="";
for (int i=0; i<b.length; i++)
{
int n=(b[i]&0xF0)>>4;
if (n<10)
n+='0';
else
n+='W';
char c0=(char)n;
n=b[i]&0x0F;
if (n<10)
n+='0';
else
n+='W';
char c1=(char)n;
result=new StringBuffer().append(result).append(c0).append(c1).toString();
}
return result;
}

static JMenuBar createMenuBar ()
{
JMenuBar menuBar=new JMenuBar();
JMenu menu=new JMenu("File");
JMenuItem item=new JMenuItem("Quit");
item.addActionListener(new ActionListener(){
public void actionPerformed (ActionEvent e)
{System.exit(0);}
});
menu.add(item);
menuBar.add(menu);
menu=new JMenu("Help");
item=new JMenuItem("About");
item.addActionListener(new ActionListener(){
public void actionPerformed (ActionEvent e)
{
JOptionPane.showMessageDialog(frame,new JLabel(
"<html>"+Version.product+" "+Version.version+"<br>"+Version.copyright+"<br><a href=\""+Version.authorHome+"\">"+Version.authorHome+"</a></html>"));
}
});
menu.add(item);
menuBar.add(menu);
return menuBar;
}

/**
 * Must run before showErrorNum or verifyFile is used, since both write to the labels created here.
 */
static JComponent createInfoPanel ()
{
Box p=new Box(BoxLayout.Y_AXIS);
p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
OKLabel=new JLabel("OKs: "+OKs);
p.add(OKLabel);
errorLabel=new JLabel("");
showErrorNum();
p.add(errorLabel);
return p;
}

/**
 * Streams the file through the digest in 4096-byte chunks until read returns -1, so an empty file
 * still yields the digest of no input; the stream is closed even if reading throws.
 */
static String getMD5Sum (File file) throws Exception
{
InputStream is=new FileInputStream(file);
try
{
MessageDigest md5er=MessageDigest.getInstance("MD5");
byte[] buffer=null;
while (true)
{
buffer=new byte[4096];
int numRead=is.read(buffer);
if (numRead<0)
break;
md5er.update(buffer,0,numRead);
}
byte[] msgDigest=md5er.digest();
return bytesToHex(msgDigest);
}
finally
{
is.close();
}
}

/**
 * Left-pads the decimal form of i with spaces to at least digits characters, e.g. format(42,5)
 * gives three spaces then 42; longer numbers come back unpadded.
 */
static String format (int i, int digits)
{
StringBuffer sb=new StringBuffer();
sb.append(i);
while (sb.length()<digits)
{
sb.insert(0,' ');
}
return new String(sb);
}

public static void main (String[] arg) throws Exception
{
int offset=0;
if (arg.length>offset && arg[offset].equals("--stdout"))
{
stdout=true;
println("MD5Verify 20030304 Copyright (C) 2003 Alex Sample");
offset++;
}
frame=new JFrame("MD5Verify");
// Centres the 640x480 frame on its screen; on a 1920x1080 screen at the origin, x=(1920-640)/2=640
// and y=(1080-480)/2=300.
Rectangle bounds=frame.getGraphicsConfiguration().getBounds();
int width=640, height=480;
frame.setBounds(bounds.x+(bounds.width-width)/2,bounds.y+(bounds.height-height)/2,width,height);
frame.addWindowListener(new WindowAdapter(){
public void windowClosing (WindowEvent e)
{System.exit(0);}
});
frame.setJMenuBar(createMenuBar());
textArea=new JTextArea();
scrollPane=new JScrollPane(textArea);
Box p=new Box(BoxLayout.Y_AXIS);
p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
p.add(createInfoPanel());
p.add(scrollPane);
frame.getContentPane().add(p);
// The frame and labels are built even with --stdout, because verifyFile and showErrorNum update
// the labels in both modes.
if (!stdout)
frame.setVisible(true);

treeMap=new TreeMap();
if (arg.length>offset)
{
for (int i=offset; i<arg.length; i++)
verify(new File(arg[i]));
}
else
{
new Integer(0).getClass().getClassLoader();
// locate the directory holding this class or its jar file
String jarfilename=ClassLoader.getSystemResource("MD5Verify.class").toString();
// A jar URL such as jar:file:/a/b/x.jar!/MD5Verify.class is cut to /a/b/x.jar, and
// file:/a/b/MD5Verify.class becomes /a/b/MD5Verify.class; escapes such as %20 are then decoded,
// and either way the parent directory is verified.
if (jarfilename.startsWith("jar:"))
jarfilename=jarfilename.substring(4);
if (jarfilename.startsWith("file:"))
jarfilename=jarfilename.substring(5);
int pos=jarfilename.indexOf(".jar!/");
if (pos>0)
jarfilename=jarfilename.substring(0,pos+4);
jarfilename=new java.net.URI(jarfilename).getPath();
verify(new File(jarfilename).getParentFile());
}
}

/**
 * In the GUI, the text area scrolls to the end only if the caret sat at the old end of the text,
 * which is the new length minus s; otherwise the user's position is kept.
 */
static void print (String s)
{
if (stdout)
{
System.out.print(s);
System.out.flush();
return;
}
textArea.append(s);
int pos=textArea.getCaretPosition();
if (pos==textArea.getText().length()-s.length())
textArea.setCaretPosition(pos+s.length());
}

static void println (String v)
{print(new StringBuffer().append(v).append("\n").toString());}

static void showErrorNum ()
{errorLabel.setText(new StringBuffer().append(format(errors,5)).append(" files differ").toString());}

/**
 * A non-directory is read as one checksum list. If list returns null on an I/O failure, the method
 * returns quietly; otherwise the .md5 files are checked in descending name order, so when lists
 * share a name the first one processed decides.
 */
static void verify (File dir) throws Exception
{
if (!dir.isDirectory())
{
verifyFile(dir);
return;
}

// directory
File directory=dir;
println("directory to verify = "+directory);
String[] entries=directory.list(new FilenameFilter(){
public boolean accept (File dir, String name)
{return name.endsWith(".md5");}
});
if (entries==null)
return;
Arrays.sort(entries);
for (int i=entries.length-1; i>=0; i--)
{
println("");
println(entries[i]+" -->");
verify(new File(directory,entries[i]));
}
println("");
println(new StringBuffer().append("").append(OKs).append(" MD5 checksums are identical").toString());
println(new StringBuffer().append("").append(errors).append(" MD5 checksums differ").toString());
}

static void verifyFile (File file) throws Exception
{
BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
try
{
while (true)
{
String line=reader.readLine();
if (line==null)
break;
// Each line needs a 32-character digest, two separator characters, then a name relative to the
// list's directory; shorter lines throw.
String md5=line.substring(0,32);
String name=line.substring(34);
print(new StringBuffer().append(name).append("... ").toString());
File currentFile=new File(file.getParent(),name);
// treeMap holds every name already handled by any list in this run, so a later entry for the same
// name is neither checked nor counted.
if (treeMap.containsKey(name))
println("hidden version - cannot verify");
else
{
if (!currentFile.exists())
{
println("--> does not exist");
errors++;
showErrorNum();
}
else if (getMD5Sum(currentFile).equals(md5))
{
println("OK");
OKs++;
OKLabel.setText(new StringBuffer().append(format(OKs,5)).append(" files seem to be OK").toString());
}
else
{
println("--> error");
errors++;
showErrorNum();
}
}
treeMap.put(name,null);
}
}
finally
{
reader.close();
}
}
}
