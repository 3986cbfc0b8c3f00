/*
 * Extracts file entries from a zip archive into a folder, creating that folder and any parent
 * folders it needs. Entries are read one at a time from a single ZipInputStream. Directory entries
 * are skipped, as are entries whose target already exists unless overwrite is requested, and
 * entries that resolve outside the folder. An IOException is printed rather than thrown, so
 * extraction stops there and any files already written stay.
 */
package edu.fenmeno.securityuserapp.db.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip
{
	/**
	 * Existing files are left untouched.
	 */
	public void unZipIt(String zipFile, String outputFolder)
	{
		unZipIt(zipFile, outputFolder, false);
	}
	
	public void unZipIt(String zipFile, String outputFolder, boolean isOverwriteExistingFiles)
	{
		// One 64 KB buffer is reused for every entry.
		byte[] buffer = new byte[65536];

		ZipInputStream zipInStream = null;
		
		try
		{
			// create output directory if it does not exist
			File folder = new File(outputFolder);
			if (!folder.exists())
			{
				folder.mkdirs();
			}

			// get the zip file content
			zipInStream = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zipInStream.getNextEntry();

			while (ze != null)
			{
				// The entry name is appended as it is and may contain "..", which isInsideFolder
				// then checks.
				File newFile = new File(outputFolder + File.separator + ze.getName());
				
				// entries that would land outside the output folder are skipped
				if(ze.isDirectory() || (newFile.exists() && !isOverwriteExistingFiles) || !isInsideFolder(folder, newFile))
				{
					ze = zipInStream.getNextEntry();
					continue;
				}
				
				System.out.println("file to unzip : "+ newFile.getAbsoluteFile());

				// create all non exists folders
				// else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				writeFile(buffer, zipInStream, newFile);

				ze = zipInStream.getNextEntry();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(zipInStream != null)
			{
				try
				{
					try
					{
						zipInStream.closeEntry();
					}
					finally
					{
						zipInStream.close();
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * stops a folder such as "/data/out" from accepting "/data/out2/x".
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator))
		{
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, so the loop copies exactly
	 * one entry.
	 */
	private void writeFile(byte[] buffer, ZipInputStream zipInStream, File newFile) throws FileNotFoundException, IOException
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(newFile);

			int len;
			while ((len = zipInStream.read(buffer)) > 0)
			{
				fos.write(buffer, 0, len);
			}
		}
		finally
		{
			if(fos != null)
			{
				fos.close();
			}
		}
		
	}
}
