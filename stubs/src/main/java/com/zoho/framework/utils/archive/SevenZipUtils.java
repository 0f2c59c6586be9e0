// Stand-in for the maker's product framework (SevenZipUtils): no registry serves it.
package com.zoho.framework.utils.archive;

/** The base of the product's 7-Zip helper; the callers use nothing of it but the type. */
public class SevenZipUtils {
}
