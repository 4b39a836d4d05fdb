package unnamed;

public class PhoneticEncoder {
	/**
	 * Encodes a string in both variants. Letters are upper-cased, accented
	 * letters are replaced by their base letter, "ß" by "SS", and "Ö", "Ä",
	 * "Ü" by "O", "A", "U" (first variant) or "OE", "AE", "UE" (second variant).
	 *
	 * @param name
	 *            the raw name
	 * @return both encoded variants
	 */
	public static String[] encodeAll(String name) {
		return encode(name, true);
	}

	/**
	 * Encodes a string in the first variant only, where "Ö", "Ä" and "Ü" are
	 * replaced by "O", "A" and "U".
	 *
	 * @param name
	 *            the raw name
	 * @return the (primary) encoded string
	 */
	public static String encodePrimary(String name) {
		return encode(name, false)[0];
	}

	private static final String[] specialSs = { "SS" };
	private static final String[][] umlautVariants = {
			{ "O", "OE" },
			{ "A", "AE" },
			{ "U", "UE" }
	};
	private static final String codesInput =
			"ĄĆĘŁŃÓŚŹŻÁÉÈÚÓÍÑČÇŔŇÀÂÊËÎÏÔÛÙŸĎĚŇŘŠŤŮÝŽĂÂ";
	private static final String codesOutput =
			"ACELNOSZZAEEUOINCCRNAAEEIIOUUYDENRSTUYZAA";
	/**
	 * Appends the encoding of a single upper-case character.
	 * 
	 * @param target
	 *            the buffer to append to
	 * @param ch
	 *            the character to encode
	 * @param index
	 *            variant: 0 -> primary, 1 -> secondary encoding of umlauts
	 */
	public static void appendEncoded(StringBuffer target, char ch, int index) 
	{
		int code;
		if ((code = codesInput.indexOf(ch)) != -1)
		{
			target.append(codesOutput.charAt(code));
		}
		else if ((code = "ß".indexOf(ch)) != -1) 
		{
			target.append(specialSs[code]); 
		}
		else if ((code = "ÖÄÜ".indexOf(ch)) != -1) 
		{
			target.append(umlautVariants[code][index]);
		}
		else 
		{
			target.append(ch);
		}
	}

	/**
	 * Encodes a sequence of words. The characters " ", "-" and "." separate
	 * words; consecutive words are joined by a single space.
	 *
	 * @param name
	 *            sequence of words to encode
	 * @param prependSpecialChar
	 *            whether the secondary variant is computed too; otherwise the
	 *            second array element stays null
	 * @return the encoded variants
	 */
	public static String[] encode(String name, boolean prependSpecialChar)
	{
		String search = name.toUpperCase();
		int length = search.length();
		
		int variants = (prependSpecialChar ? 2:1);
		String[] result = new String[2];
		
		for (int j = 0 ; j < variants ; ++j) {
			boolean skip = false;
			boolean isEmpty = true;
			StringBuffer dst = new StringBuffer(length);
			for (int pos = 0 ; pos < length ; ++pos) 
			{
				char ch = search.charAt(pos);
				boolean isSpecial = (" -.".indexOf(ch) != -1);
				if (isSpecial)
				{
					skip = true;
				}
				else {
					if (skip)
					{
						skip = false;
						if (!isEmpty)
						{
							dst.append(" ");
						}
					}
					isEmpty = false;
					appendEncoded(dst,ch,j);
				}
			}
			result[j] = dst.toString();
		}
		return(result);
	}
	///////////////
	// Rabin-Karp string search algorithm
	//
	// works on the byte representation of the strings (platform encoding)
	// encoding should be ok as long as phonetically equivalent strings
	// have identical byte representation
	/** base of the Rabin-Karp hash */
	private final static int hashBase = 256;

	/** 23-bit prime for the Rabin-Karp hash */
	private final static int hashPrime = 8388593;
	
	private final byte[] patternBytes;
	
	/** hashBase^(pattern length - 1) mod hashPrime */
	private final int patternPower;

	/** computed at the beginning */
	private final int patternHash;
	public PhoneticEncoder(String pattern)
	{
		patternBytes = encodePrimary(pattern).getBytes();
		int power = 1;
		for (int i = 0 ; i < (patternBytes.length-1); ++i)
		{
			power = (power * hashBase) % hashPrime;
		}
		patternPower = power;
		
		int hash = 0;
		for (int i = 0; i < patternBytes.length; i++)
		{
			hash = (hashBase * hash + (int) (patternBytes[i] & 0xff)) % hashPrime;
		}
		this.patternHash = hash; 
	}
	
	public boolean matches(String text)
	{
		String[] variants = encodeAll(text);
		for (int i = 0; i < variants.length; ++i)
		{
			if (containsPattern(variants[i].getBytes())) {
				return(true);
			}
		}
		return(false);
	}
	
	public boolean containsPattern(byte[] txt)
	{
		final byte[] pat = this.patternBytes; 
		if (txt.length - pat.length < 0) return false;

		// reuse precomputed hash
		final int patHash = this.patternHash;

		// compute hash of first chunk of text (rolling hash)
		int txtHash = 0;
		for (int i = 0; i < pat.length; i++)
		{
			txtHash = (hashBase * txtHash + (int) (txt[i] & 0xff)) % hashPrime;
		}

		for (int i = 0; i <= txt.length - pat.length; i++) 
		{
			// generate rolling hash for current position
			if (patHash == txtHash)
			{
				// hash values match: check remaining characters
				boolean found = true;
				for (int j = 0; j < pat.length && found; j++)
				{
					found = (pat[j] == txt[i+j]);
				}
				
				if (found)
				{
					return true;
				}
			}
			if (i < txt.length - pat.length)
			{
				// roll hash index by one
				long t1 = ((txt[i]&0xff)*patternPower) % hashPrime;
				long t = (txtHash - t1);
				while (t < 0)
				{
					t+=hashPrime;
				}
				txtHash = (int)t;
				txtHash = (hashBase * txtHash + (0xff&txt[i + pat.length])) % hashPrime;
			}
		}
		return false;
	}
	
}
