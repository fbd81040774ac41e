/*
 * A rule pairs a map from field names to regular expressions with a template name. The rule string
 * holds the same pairs as space-separated key=value text. matches tests a fact map against the
 * expressions, while matchesExactly compares the pairs literally. equals and hashCode use the rule
 * string and the template name, so the rule string has to follow the map.
 */
package de.tordelia.wizepanel.ruleslib;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rule {
	public static final boolean PARSE_DEBUG = false;

	private static final String FIELD_SEPARATOR = "\\s+";
	private static final String KEY_VALUE_SEPARATOR = "=";
	private String m_template = "";
	private String m_regexp_str;
	/**
	 * Values are treated as regular expressions by matches and as literal strings by
	 * matchesExactly.
	 */
	private final Map<String, String> m_regexp;

	public Rule() {
		m_regexp_str = null;
		m_regexp = new HashMap<String, String>();
	}

	public Rule(String regexp_str, String template) {
		m_regexp_str = regexp_str;
		// regexp_str must not be null, since parseFacts reads its length; for example
		// "TARGET_NAME=a TEMPLATE=many" gives two entries.
		m_regexp = parseFacts(m_regexp_str);
		setTemplate(template);
	}

	public void addRegExp(String key, String value) {
		m_regexp.put(key, value);
		// The rule string is rebuilt after each put so that equals and hashCode see the new pair.
		m_regexp_str = getRuleString();
	}

	public Map<String, String> getRegExp() {
		return m_regexp;
	}

	public void setTemplate(String a_template) {
		m_template = a_template;
	}

	public String getRuleString() {
		String regexpStr = "";
		// Pair order follows the HashMap's iteration order.
		for (String key : m_regexp.keySet()) {
			if (regexpStr.length() != 0)
				regexpStr += " ";
			regexpStr += key + KEY_VALUE_SEPARATOR + m_regexp.get(key);
		}
		return regexpStr;
	}

	/**
	 * An absent key reads as "", never null.
	 */
	public String getPlaceholderValue(String key) {
		if (m_regexp.containsKey(key))
			return m_regexp.get(key);
		return "";
	}

	public void clearPlaceholders() {
		m_regexp.clear();
	}

	public void setPlaceholderValue(String key, String value) {
		// An empty value leaves the map unchanged, so an existing pair keeps its old value.
		if (value.length() > 0)
			m_regexp.put(key, value);
	}

	public String getTemplate() {
		return m_template;
	}

	/**
	 * @param other
	 * @return Returns true, if and only if every key in this r. e. map exists in other map too and has
	 *         a value matching the regular expression.
	 */
	public boolean matches(Map<String, String> other) {
		// A map with fewer facts than expressions cannot supply every key, so this exits early.
		if (other.size() < m_regexp.size())
			return false;
		// A rule without expressions matches any map, including an empty one.
		if (m_regexp.size() == 0)
			return true;
		for (String key : m_regexp.keySet()) {
			if (!other.containsKey(key))
				return false;
			String re = m_regexp.get(key);
			String in = other.get(key);

			// Matcher.matches needs the whole value to match: for example, "ab" fails against "a"
			// but succeeds against "a.*". A null value for a present key throws here.
			Pattern p = Pattern.compile(re);
			Matcher m = p.matcher(in);
			if (!m.matches())
				return false;
		}
		return true;
	}

	/**
	 * @param other
	 * @return Returns true, if and only if other has exactly the same keys and equal values as this r.e. map.
	 */
	public boolean matchesExactly(Map<String, String> other) {
		if (other.size() != m_regexp.size())
			return false;
		for (String key : m_regexp.keySet()) {
			if (!other.containsKey(key))
				return false;
			if (!m_regexp.get(key).equals(other.get(key)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The rule string is hashed rather than the map, so two rules with the same pairs hash
		// alike only if their strings list the pairs in the same order.
		result = prime * result + ((m_regexp_str == null) ? 0 : m_regexp_str.hashCode());
		result = prime * result + ((m_template == null) ? 0 : m_template.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rule other = (Rule) obj;
		if (m_regexp_str == null) {
			if (other.m_regexp_str != null)
				return false;
		} else if (!m_regexp_str.equals(other.m_regexp_str))
			return false;
		if (m_template == null) {
			if (other.m_template != null)
				return false;
		} else if (!m_template.equals(other.m_template))
			return false;
		return true;
	}

	/**
	 * @param facts whitespace separated "key=value" pairs
	 * @return map of the parsed pairs
	 */
	private static Map<String, String> parseFacts(String facts) {
		Map<String, String> result = new HashMap<String, String>();
		// An empty string yields an empty map.
		if (facts.length() == 0)
			return result;
		String tokens[] = facts.split(FIELD_SEPARATOR);
		for (int i = 0; i < tokens.length; ++i) {
			// The limit of 2 keeps any later "=" in the value, so "A=b=c" gives key A and value
			// "b=c". A token without "=" is reported and skipped.
			String tokenPair[] = tokens[i].split(KEY_VALUE_SEPARATOR, 2);
			if (tokenPair.length == 2)
				result.put(tokenPair[0], tokenPair[1]);
			else
				System.err.println("Warning | Ups, token \"" + tokens[i] + "\" could not be split (original string [" + facts + "]).");
		}
		return result;
	}

}
