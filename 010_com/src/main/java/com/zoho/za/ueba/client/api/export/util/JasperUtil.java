package com.zoho.za.ueba.client.api.export.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

/**
 * Virtualizers for large exports: the filled pages beyond the first MAX_PAGES_IN_MEMORY are swapped to a file
 * in the temporary folder, which is deleted by the cleanup.
 */
public class JasperUtil
{
	private static final int MAX_PAGES_IN_MEMORY = 50;
	private static final int SWAP_BLOCK_SIZE = 4096;
	private static final int SWAP_MIN_GROW_COUNT = 100;

	private JasperUtil()
	{
	}

	public static JRAbstractLRUVirtualizer createNewJasperVitualizer()
	{
		JRSwapFile swapFile = new JRSwapFile(System.getProperty("java.io.tmpdir"), SWAP_BLOCK_SIZE, SWAP_MIN_GROW_COUNT);
		return new JRSwapFileVirtualizer(MAX_PAGES_IN_MEMORY, swapFile, true);
	}

	public static void cleanupVitrualizer(JRAbstractLRUVirtualizer virtualizer)
	{
		if (virtualizer == null)
		{
			return;
		}
		try
		{
			virtualizer.cleanup();
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
