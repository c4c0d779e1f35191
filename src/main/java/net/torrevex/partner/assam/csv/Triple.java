package net.torrevex.partner.assam.csv;

public final class Triple {
	public String first;
	public String second;
	public String third;

	public Triple(final String s, final String s2, final String s3) {
		first = s;
		second = s2;
		third = s3;
	}
}
