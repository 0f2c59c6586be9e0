/*
 * Builds a JSON summary of the host: build number and architecture from the framework, OS name,
 * version and architecture from system properties, RAM size, the PROCESSOR_IDENTIFIER environment
 * variable and drive space. Sizes are formatted as whole gigabytes with a "GB" suffix, and a value
 * that is null or zero leaves its key out.
 */
package com.zoho.za.communityclient.util;

import com.manageengine.ads.fw.diskspace.DiskSpaceHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.startup.util.MemoryManagement;

import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SystemUtil
{
	private static Logger logger = Logger.getLogger(SystemUtil.class.getName());

	public static JSONObject getSystemDetails()
	{
		JSONObject systemDetails = new JSONObject();
			// The single catch means an exception part way through returns whatever keys were
			// added before it, never null.
			try
			{
				String curBuildNo = CommonUtil.getBuildNumber();
				if(curBuildNo != null)
				{
					systemDetails.put("CURRENT_BUILD_NUMBER",curBuildNo);
				}
				String productProcessorArch = CommonUtil.getBuildArchitecture();
				if(productProcessorArch != null)
				{
					systemDetails.put("PRODUCT_PROCESSOR_ARCHITECTURE",productProcessorArch);
				}

				String osName = System.getProperty("os.name");
				if(osName != null)
				{
					systemDetails.put("OS_NAME",osName);
				}

				String osversion = System.getProperty("os.version");
				if(osversion != null)
				{
					systemDetails.put("OS_VERSION",osversion);
				}

				String processorArch = System.getProperty("os.arch");
				if(processorArch != null)
				{
					systemDetails.put("PROCESS_ARCHITECTURE",processorArch);
				}
				String ramSize = getSystemRAMSizeinGB();
				if(ramSize != null)
				{
					systemDetails.put("RAM_SIZE",ramSize);
				}
				String processorName = System.getenv("PROCESSOR_IDENTIFIER");
				if(processorName != null)
				{
					systemDetails.put("PROCESSOR_NAME",processorName);
				}

				JSONObject driveDetails = DiskSpaceHandler.getDriveSpaceDetails();
				long totalSpace =  driveDetails.optLong("TOTAL_SPACE",0);
				// A missing or zero size makes convertBytestoGB return null, and org.json removes
				// a key put with null, so that DRIVE_ entry is omitted.
				systemDetails.put("DRIVE_TOTAL_SPACE",convertBytestoGB(totalSpace));		
				long freeSpace =  driveDetails.optLong("FREE_SPACE",0);
				systemDetails.put("DRIVE_FREE_SPACE",convertBytestoGB(freeSpace));
				long usedSpace =  driveDetails.optLong("USED_SPACE",0);
				systemDetails.put("DRIVE_USED_SPACE",convertBytestoGB(usedSpace));

				String drive = driveDetails.optString("DRIVE");
				if(drive != null)
				{
					systemDetails.put("DRIVE_NAME",drive);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while getting system details : "+e.toString());
			}
			return systemDetails;

	}  

	private static String getSystemRAMSizeinGB()
	{
		DecimalFormat dec = new DecimalFormat("0");
		String ramSize = null;
		long ramSizeinMB =  MemoryManagement.getSystemRamSizeinMB();
		if(ramSizeinMB != 0)
		{
			// 16384 MB gives 16.0 and "16GB"; the "0" pattern rounds half-even, so 1536 MB gives
			// 1.5 and "2GB".
			ramSize = dec.format(ramSizeinMB/1024.0).concat("GB");
		}
		return ramSize;
	}

	private static String getDriveSpaceDetails(String key)
	{
		JSONObject driveDetails = DiskSpaceHandler.getDriveSpaceDetails();
		return driveDetails.optString(key);
	}

	private static String convertBytestoGB(long bytes)
	{
		DecimalFormat dec = new DecimalFormat("0");
		String sizeinGB = null;
		if(bytes != 0)
		{
			// 536870912000 bytes divided by 1073741824 is 500.0, formatted as "500GB".
			sizeinGB = dec.format(bytes / (1024.0 * 1024 * 1024)).concat("GB");
		}
		return sizeinGB;
	}

}
