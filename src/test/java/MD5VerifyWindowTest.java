/*
 * Starts MD5Verify in window mode once, on a temporary folder holding one matching entry and one
 * entry for a missing file, then inspects the Swing frame it opens. find walks the component tree
 * depth first, so labels and text areas come back in the order the window adds them and the tests
 * index into that order. The About test clicks the Help menu's first item on the event thread and
 * polls for a showing dialog before checking its labels against the Version fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM of its own (surefire's reuseForks=false), since the window mode sets static state.
 */
public class MD5VerifyWindowTest
{
@ClassRule
public static TemporaryFolder tmp=new TemporaryFolder();
static JFrame frame;

@BeforeClass
public static void start () throws Exception
{
File dir=tmp.getRoot();
MD5VerifyTest.write(dir,"good.txt","good");
MD5VerifyTest.write(dir,"list.md5",MD5VerifyTest.md5("good".getBytes())+"  good.txt\n"+MD5VerifyTest.md5("x".getBytes())+"  gone.txt\n");
MD5Verify.main(new String[]{dir.getPath()});
// Taking the first frame as the program's window holds only because this class runs in a JVM of
// its own.
frame=(JFrame)Frame.getFrames()[0];
}

static <T extends Component> List<T> find (Container c, Class<T> type, List<T> found)
{
for (Component child : c.getComponents())
{
if (type.isInstance(child))
found.add(type.cast(child));
if (child instanceof Container)
find((Container)child,type,found);
}
return found;
}

@Test
public void showsCountsAndReport () throws Exception
{
assertTrue(frame.isShowing());
List<JLabel> labels=find(frame.getContentPane(),JLabel.class,new ArrayList<JLabel>());
// good.txt matches and gone.txt is missing, and the missing file is counted among those that
// differ.
assertEquals("    1 files seem to be OK",labels.get(0).getText());
assertEquals("    1 files differ",labels.get(1).getText());
String text=find(frame.getContentPane(),JTextArea.class,new ArrayList<JTextArea>()).get(0).getText();
assertTrue(text,text.contains("list.md5 -->\ngood.txt... OK\ngone.txt... --> does not exist\n"));
}

@Test
public void aboutShowsVersion () throws Exception
{
JMenu help=frame.getJMenuBar().getMenu(1);
// The click is queued with invokeLater so a modal dialog cannot block the test thread; the loop
// then waits up to about ten seconds in 100 ms steps.
SwingUtilities.invokeLater(()->help.getItem(0).doClick());
JDialog dialog=null;
for (int i=0; i<100 && dialog==null; i++)
{
Thread.sleep(100);
for (Window w : Window.getWindows())
if (w instanceof JDialog && w.isShowing())
dialog=(JDialog)w;
}
assertNotNull("no About dialog",dialog);
String text="";
for (JLabel label : find(dialog.getContentPane(),JLabel.class,new ArrayList<JLabel>()))
text+=label.getText();
// Dispose is queued before the assertions so the dialog closes even when one fails.
SwingUtilities.invokeLater(dialog::dispose);
assertTrue(text,text.contains(Version.product+" "+Version.version));
assertTrue(text,text.contains(Version.copyright));
assertTrue(text,text.contains(Version.authorHome));
}
}
