/*
 * Holds an id and two timestamps and prints them, with any subclass fields spliced in by
 * dumpMemberVarsToStringBuffer.
 */
package jp.valdefen.libs.inmem;

/**
 * マスター情報をまず保持する基本クラス
 */
public class BaseVO
{
	public long mId = 0;
	public long mCreatedAt = 0;
	public long mUpdatedAt = 0;

	public BaseVO( long aId, long aCreatedAt, long aUpdatedAt )
	{
		mId = aId;
		mCreatedAt = aCreatedAt;
		mUpdatedAt = aUpdatedAt;
	}

	/**
	 * Returns empty here; its text lands right after mId in toString, so overrides should begin
	 * with their own separator.
	 */
	public StringBuffer dumpMemberVarsToStringBuffer()
	{
		return new StringBuffer();
	}

	@Override
	public String toString() {
		return new StringBuffer()
				.append("[")
				.append( "mId=" )
				.append( mId )
				.append( dumpMemberVarsToStringBuffer() )
				.append( ", mUpdatedAt=" )
				.append( mUpdatedAt )
				.append( " mCreatedAt=" )
				.append( mCreatedAt )
				.append("]")
				.toString();
	}
}
