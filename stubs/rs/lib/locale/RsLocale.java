// Stand-in for the outside rs.lib library's locale: the project has English only, so a key is its own text.
package rs.lib.locale;

public class RsLocale {
	public static String get (String key) {
		return key;
	}
}
