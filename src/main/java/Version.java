/**
 * Holds the product name, version, author and link constants that the About dialog shows.
 */
class Version
{
public static final String author="Alex Sample";
public static final String authorHome="http://author.example";
public static final String copyright="Copyright (C) 2003 "+author;
public static final String eMail="author@mail.example";
public static final String product="MD5Verify";
public static final String projectHome="http://author.example/webCDwriter/";
public static final String version="20030304";
}
