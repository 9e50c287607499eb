/*
 * Holds encoder settings as plain fields with no validation. toString formats them for logs,
 * leaves out frameType, and prints a quality byte of -2 as 254.
 */
package projection;

public final class EncodeConfig {
	public byte encodeType;
	public byte rotation;
	public byte suspend;
	public byte quality;
	public int screenWidth;
	public int screenHeight;
	public int videoWidth;
	public int videoHeight;
	public byte frameType;

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		// -2 is the signed form of byte 0xFE, so only that value is shown unsigned; every other
		// negative quality, such as -1, prints signed.
		int quality = this.quality;
		return builder.append("encodeType ")
			.append(this.encodeType)
			.append(", rotation ")
			.append(this.rotation)
			.append(", suspend ")
			.append(this.suspend)
			.append(", quality ")
			.append(-2 == quality ? 254 : quality)
			.append(", screenWidth ")
			.append(this.screenWidth)
			.append(", screenHeight ")
			.append(this.screenHeight)
			.append(", videoWidth ")
			.append(this.videoWidth)
			.append(", videoHeight ")
			.append(this.videoHeight)
			.toString();
	}
}
