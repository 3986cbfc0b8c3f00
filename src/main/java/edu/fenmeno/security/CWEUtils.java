package edu.fenmeno.security;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/***********************************************************
 * CWEUtils.java
 ***********************************************************/
public class CWEUtils {

    /***********************************************************
     * neutralizeCRLF() - Prevent carriage return and line feed manipulation of header requests
     *
     * @param headerValue
     ***********************************************************/
    public static String neutralizeCRLF(String headerValue) {

        headerValue = headerValue.replaceAll("\r", "");
        headerValue = headerValue.replaceAll( "%0d", "");
        headerValue = headerValue.replaceAll( "\n", "");
        headerValue = headerValue.replaceAll( "%0a", "");


        return headerValue;

    }

    /***********************************************************
     * createSecureTempFile() - Create Files in a predictable location using random names
     ***********************************************************/
    public static File createSecureTempFile() throws IOException {

        return createSecureTempFile(System.getProperty("java.io.tmpdir"));
    }

    /***********************************************************
     * createSecureTempFile() - Create Files in a predictable location using random names
     *
     * @param tempDirectory
     ***********************************************************/
    public static File createSecureTempFile(String tempDirectory) throws IOException {


        File tempDir = new File(tempDirectory);
        SecureRandom sr = new SecureRandom();
        String randomStr = String.valueOf(Math.abs(sr.nextInt()));

        File tempFile = new File(tempDir, randomStr);
        tempFile.createNewFile();

        return tempFile;

    }


}
