/*
 * Describes one cached file: its name, version, checksum and bundle. The controllers build the
 * on-disk name from mVersion, not from any version written in mCacheFile.
 */
package jp.valdefen.libs.inmem;

public class InmemCacheVO extends BaseVO { 

    public String mCacheFile = null;
    public int mVersion = 0;
    public String mChecksum = null;
    public String mBundleName = null;
    
    public InmemCacheVO(String cacheFile, int version, String checksum, String bundleName) {
    	super(0, 0, 0);
    	mCacheFile = cacheFile;
    	mVersion = version;
    	mChecksum = checksum;
    	mBundleName = bundleName;
    }
    
    /**
     * Returns only this class's fields, each starting with ", ".
     */
    @Override
    public StringBuffer dumpMemberVarsToStringBuffer() {
    	StringBuffer sb = new StringBuffer();
    	sb.append(", mCacheFile=").append(mCacheFile);
    	sb.append(", mVersion=").append(mVersion);
    	sb.append(", mChecksum=").append(mChecksum);
    	sb.append(", mBundleName=").append(mBundleName);
    	return sb;
    }
}
