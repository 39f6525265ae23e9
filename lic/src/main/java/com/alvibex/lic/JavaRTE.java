package com.alvibex.lic;

import java.io.File;

//*************************************************************************
//  public class JavaRTE
//*************************************************************************

public class JavaRTE
{

//*************************************************************************
//  public static String getRootedFilespec(String folder, String file)
//     the path of file in folder below the working directory;
//     null if that folder does not exist
//*************************************************************************

    public static String getRootedFilespec(String folder, String file)
    {
        File dir = new File(System.getProperty("user.dir"), folder);
        if (!dir.isDirectory())
          return null;
        return new File(dir, file).getAbsolutePath();
    }

}  // end class JavaRTE
