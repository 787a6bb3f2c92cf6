/*
 * Drives MD5Verify.main with --stdout and checks the text it prints, capturing System.out through
 * run and reading the static OKs and errors counters by reflection. The helpers md5 and write
 * build checksum lists from the same digest the program should compute, so each test decides which
 * entries match, differ or point at absent files. Because the counters are static and earlier
 * tests in the same JVM may already have raised them, the totals test expects them increased
 * rather than at fixed values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5VerifyTest
{
@Rule
public TemporaryFolder tmp=new TemporaryFolder();

static String md5 (byte[] data) throws Exception
{
// Each digest byte becomes two lowercase hex digits, and %02x keeps a leading zero, so 16 bytes
// always give 32 characters.
StringBuffer sb=new StringBuffer();
for (byte b : MessageDigest.getInstance("MD5").digest(data))
sb.append(String.format("%02x",b));
return sb.toString();
}

static File write (File dir, String name, String text) throws Exception
{
File file=new File(dir,name);
Files.write(file.toPath(),text.getBytes("UTF-8"));
return file;
}

static String run (String... arg) throws Exception
{
PrintStream out=System.out;
ByteArrayOutputStream buffer=new ByteArrayOutputStream();
// Autoflush and UTF-8 on the capturing stream match the decoding at the return; the finally
// restores the real System.out even when main throws, which shortListLineThrows depends on.
System.setOut(new PrintStream(buffer,true,"UTF-8"));
try
{MD5Verify.main(arg);}
finally
{System.setOut(out);}
return buffer.toString("UTF-8");
}

static int counter (String name) throws Exception
{
Field field=MD5Verify.class.getDeclaredField(name);
field.setAccessible(true);
// getInt(null) works only because the named field is static.
return field.getInt(null);
}

@Test
public void verifiesFolderListsInDescendingOrderWithTotals () throws Exception
{
File dir=tmp.getRoot();
write(dir,"good.txt","good");
write(dir,"changed.txt","changed");
// b.md5 holds one matching entry, one whose digest is of other content and one naming a file never
// created; a.md5 names good.txt again with a wrong digest.
write(dir,"b.md5",md5("good".getBytes())+"  good.txt\n"+md5("before".getBytes())+"  changed.txt\n"+md5(new byte[0])+"  missing.txt\n");
write(dir,"a.md5",md5("other".getBytes())+"  good.txt\n");
// Expected totals are one more OK and two more errors, the changed and missing entries, while the
// a.md5 line adds to neither.
int OKs=counter("OKs"), errors=counter("errors");
String out=run("--stdout",dir.getPath());
// b.md5 is reported before a.md5, so lists in a folder go in descending name order, and good.txt,
// already listed in b.md5, comes out as a hidden version instead of an error.
assertEquals("MD5Verify 20030304 Copyright (C) 2003 Alex Sample\n"
+"directory to verify = "+dir+"\n\nb.md5 -->\n"
+"good.txt... OK\nchanged.txt... --> error\nmissing.txt... --> does not exist\n\na.md5 -->\n"
+"good.txt... hidden version - cannot verify\n\n"
+(OKs+1)+" MD5 checksums are identical\n"+(errors+2)+" MD5 checksums differ\n",out);
}

@Test
public void verifiesNamedListsWithoutTotals () throws Exception
{
File a=tmp.newFolder("a"), b=tmp.newFolder("b");
write(a,"x.txt","x");
write(b,"y.txt","y");
File listA=write(a,"a.md5",md5("x".getBytes())+"  x.txt\n");
File listB=write(b,"b.md5",md5("z".getBytes())+"  y.txt\n");
// Each entry is resolved against its own list's folder, and with lists named directly no directory
// header or totals are printed.
String out=run("--stdout",listA.getPath(),listB.getPath());
assertTrue(out,out.endsWith("\nx.txt... OK\ny.txt... --> error\n"));
assertFalse(out,out.contains("directory to verify"));
assertFalse(out,out.contains("MD5 checksums"));
}

@Test
public void verifiesTheFolderHoldingTheClassWithoutArgument () throws Exception
{
// With no path argument the program verifies the folder the class was loaded from.
File dir=new File(ClassLoader.getSystemResource("MD5Verify.class").toURI()).getParentFile();
File list=write(dir,"test-no-argument.md5",md5(Files.readAllBytes(new File(dir,"MD5Verify.class").toPath()))+"  MD5Verify.class\n");
// The list sits in the build output, so it is deleted even on failure to keep it out of later
// runs.
try
{
String out=run("--stdout");
assertTrue(out,out.contains("directory to verify = "+dir+"\n\ntest-no-argument.md5 -->\nMD5Verify.class... OK\n"));
}
finally
{list.delete();}
}

@Test
public void verifiesTheFolderHoldingTheClassWhenItsPathHasASpace () throws Exception
{
File classes=new File(ClassLoader.getSystemResource("MD5Verify.class").toURI()).getParentFile();
File dir=tmp.newFolder("with space");
for (File file : classes.listFiles())
if (file.getName().endsWith(".class"))
Files.copy(file.toPath(),new File(dir,file.getName()).toPath());
write(dir,"a.md5",md5(Files.readAllBytes(new File(dir,"Version.class").toPath()))+"  Version.class\n");
// A separate JVM makes the spaced folder the program's own class location; stderr is merged so any
// failure text appears in the assertion message.
Process process=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",dir.getPath(),"MD5Verify","--stdout").redirectErrorStream(true).start();
String out=new String(process.getInputStream().readAllBytes(),"UTF-8");
assertEquals(out,0,process.waitFor());
assertTrue(out,out.contains("directory to verify = "+dir+"\n\na.md5 -->\nVersion.class... OK\n"));
}

@Test
public void getMD5SumReadsEmptyAndMultiChunkFiles () throws Exception
{
assertEquals("d41d8cd98f00b204e9800998ecf8427e",MD5Verify.getMD5Sum(write(tmp.getRoot(),"empty","")));
// 10000 bytes of an i*31 pattern are checked against a digest of the whole array in one call, so
// chunked reading must give the same result.
byte[] data=new byte[10000];
for (int i=0; i<data.length; i++)
data[i]=(byte)(i*31);
File big=tmp.newFile("big");
Files.write(big.toPath(),data);
assertEquals(md5(data),MD5Verify.getMD5Sum(big));
}

@Test
public void shortListLineThrows () throws Exception
{
// The line has 32 hex digits and one space but no file name, 33 characters in all, and the parse
// error must propagate out of main.
File list=write(tmp.getRoot(),"short.md5","d41d8cd98f00b204e9800998ecf8427e \n");
try
{
run("--stdout",list.getPath());
fail("a line shorter than 34 characters was accepted");
}
catch (StringIndexOutOfBoundsException e)
{}
}
}
