package app.resources;

/**
 * Holds the resource ID constants; abstract so it cannot be instantiated directly.
 */
public abstract class ResourceIds {
	
	/** One resource ID */
	public static final int idOne = 0x7f04002b;
	
	/** Two resource ID */
	public static final int idTwo = 0x7f0400fd;
	
	/** Three resource ID */
	public static final int idThree = 0x7f04017b;

}
