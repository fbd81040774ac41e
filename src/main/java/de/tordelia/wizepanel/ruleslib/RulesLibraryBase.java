/*
 * Holds an ordered list of rules that pick a template for a target, read from and written back to
 * XML text; subclasses supply save. parse_xml_stream replaces the list from a document of rule
 * elements, exportToXML writes it back in the same shape, and lookups scan the list front to back
 * by exact key comparison. A target can have a standard rule keyed by TARGET_NAME alone, plus
 * blank and many rules that add TEMPLATE=blank or TEMPLATE=many. getTemplate chooses among these
 * from two flags.
 */
package de.tordelia.wizepanel.ruleslib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class RulesLibraryBase {

	public static final boolean DEBUG = false;
	private static final String XML_DB_DB = "db";
	private static final String XML_DB_RULE = "rule";
	private static final String XML_DB_TEMPLATE = "template";
	private static final String XML_DB_NAME = "name";
	private static final String XML_DB_REGEXP = "regexp";
	private static final String XML_DB_FIELD = "field";
	private static final String XML_DB_VALUE = "value";
	/**
	 * Order matters: getExactRule returns the first exact match, and the set methods insert new
	 * rules at the front.
	 */
	private final List<Rule> m_rules = new LinkedList<Rule>();

	public void parse_xml_stream(String xml) {
		// The list is cleared before parsing, so a failed parse leaves it empty.
		m_rules.clear();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}

		// Keyed by Rule.hashCode, which combines the rule string and template name, so a later
		// rule with the same pairs and template is not added again.
		final Map<Integer, Rule> rules = new HashMap<Integer, Rule>(); // filters redundant entries

		try {
			Document doc = null;
			doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			Element rootEl = doc.getDocumentElement();
			rootEl.normalize();

			// getElementsByTagName searches the whole tree, so rule elements are found at any
			// depth, not only as children of the root.
			NodeList rList = doc.getElementsByTagName(XML_DB_RULE);
			for (int i = 0; i < rList.getLength(); ++i) {
				Element el = (Element) rList.item(i);
				Rule rule = new Rule();
				{
					NodeList rExprESet = el.getElementsByTagName(XML_DB_REGEXP);
					for (int j = 0; j < rExprESet.getLength(); ++j) {
						Element relEl = (Element) rExprESet.item(j);
						// getAttribute returns "" for a missing attribute, so a regexp element
						// without a field attribute yields an empty key.
						String field = relEl.getAttribute(XML_DB_FIELD);
						String value = relEl.getAttribute(XML_DB_VALUE);
						rule.addRegExp(field, value);
					}
				}
				{
					NodeList tEl = el.getElementsByTagName(XML_DB_TEMPLATE);
					// Only the first template element is read; with none, the rule keeps its empty
					// template name.
					if (tEl.getLength() != 0) {
						String a_template_name = ((Element) tEl.item(0)).getAttribute(XML_DB_NAME);
						rule.setTemplate(a_template_name);
					}
				}
				if (!rules.containsKey(rule.hashCode())) {
					rules.put(rule.hashCode(), rule);
					m_rules.add(rule);
				}
			}

		}
		catch (SAXException e) {
			e.printStackTrace();
			System.err.println("FIXME: RulesLibrary: SAXException");
		}
		catch (IOException e) {
			e.printStackTrace();
			System.err.println("FIXME: RulesLibrary: IOException");
		}
	}

	public abstract boolean save();

	public String exportToXML() {
		// Builds a db root with one rule element per rule, each holding a template element and one
		// regexp element per pair, then serializes it indented. Returns null if the builder or the
		// transformer fails.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		Document doc = db.newDocument();
		Element root = doc.createElement(XML_DB_DB);
		doc.appendChild(root);
		for (Rule rule : m_rules) {
			Element ruleElement = doc.createElement(XML_DB_RULE);
			{
				Element templateElement = doc.createElement(XML_DB_TEMPLATE);
				{
					templateElement.setAttribute(XML_DB_NAME, rule.getTemplate());
				}
				ruleElement.appendChild(templateElement);
			}
			{
				Map<String, String> regexp = rule.getRegExp();
				for (final String re : regexp.keySet()) {
					Element regexpElement = doc.createElement(XML_DB_REGEXP);
					{
						regexpElement.setAttribute(XML_DB_FIELD, re);
						regexpElement.setAttribute(XML_DB_VALUE, regexp.get(re));
					}
					ruleElement.appendChild(regexpElement);
				}
			}
			root.appendChild(ruleElement);
		}
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			// This output property key is read by the Xalan-based transformer; other transformers
			// may ignore it.
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			// Save to string:
			StringWriter sw = new StringWriter();
			tr.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e) {
			System.out.println("Template::writeTo()");
			return null;
		}
	}

	/**
	 * The comparison is literal via matchesExactly, so the key must hold exactly the rule's pairs:
	 * {TARGET_NAME=x} does not find a rule that also has TEMPLATE=blank.
	 */
	private Rule getExactRule(Map<String, String> key) {
		for (Rule rule : m_rules) {
			if (rule.matchesExactly(key))
				return rule;
		}
		return null;
	}

	public void insertRuleAt(Rule rule, int pos) {
		// pos must lie between 0 and the list size, as List.add throws IndexOutOfBoundsException
		// otherwise.
		m_rules.add(pos, rule);
	}

	public List<Rule> getRules() {
		// Returns the live list, so changes made by callers affect lookups and export.
		return m_rules;
	}

	/**
	 * Rewrites key in every rule whose current value equals oldValue and reports whether any
	 * matched. Because an absent key reads as "", an oldValue of "" also adds key to rules that
	 * lack it.
	 */
	public boolean changeField(String key, String oldValue, String newValue) {
		boolean change_done = false;
		for (Rule rule : m_rules) {
			String pValue = rule.getPlaceholderValue(key);
			if (pValue != null) {
				if (pValue.equals(oldValue)) {
					rule.setPlaceholderValue(key, newValue);
					change_done = true;
				}
			}
		}
		return change_done;
	}

	public Rule standardRule(String target_name) {
		Map<String, String> key = new HashMap<String, String>();
		key.put("TARGET_NAME", target_name);
		return getExactRule(key);
	}

	// If rule exists, template gets overwritten:
	public Rule setStandardRule(String target_name, String template) {
		// An existing rule keeps its position; a new one goes to the front so it is found first.
		Rule r = standardRule(target_name);
		if (r == null) {
			r = new Rule();
			r.addRegExp("TARGET_NAME", target_name);
			insertRuleAt(r, 0);
		}
		r.setTemplate(template);
		return r;
	}

	public String getBlankTemplate(String target_name) {
		Rule r = blankRule(target_name);
		// An empty template name counts as no template, as in the two getters below.
		if (r == null || r.getTemplate().isEmpty())
			return null;
		return r.getTemplate();
	}

	public String getSingleTemplate(String target_name) {
		Rule r = standardRule(target_name);
		if (r == null || r.getTemplate().isEmpty())
			return null;
		return r.getTemplate();
	}

	public String getManyTemplate(String target_name) {
		Rule r = manyRule(target_name);
		if (r == null || r.getTemplate().isEmpty())
			return null;
		return r.getTemplate();
	}

	public Rule blankRule(String target_name) {
		Map<String, String> key = new HashMap<String, String>();
		key.put("TARGET_NAME", target_name);
		key.put("TEMPLATE", "blank");
		return getExactRule(key);
	}

	// If rule exists, template gets overwritten:
	public Rule setBlankRule(String target_name, String template) {
		// As in setStandardRule, only a newly created rule moves to the front.
		Rule r = blankRule(target_name);
		if (r == null) {
			r = new Rule();
			r.addRegExp("TARGET_NAME", target_name);
			r.addRegExp("TEMPLATE", "blank");
			insertRuleAt(r, 0);
		}
		r.setTemplate(template);
		return r;
	}

	public Rule manyRule(String target_name) {
		Map<String, String> key = new HashMap<String, String>();
		key.put("TARGET_NAME", target_name);
		key.put("TEMPLATE", "many");
		return getExactRule(key);
	}

	public Rule setManyRule(String target_name, String template) {
		Rule r = manyRule(target_name);
		if (r == null) {
			r = new Rule();
			r.addRegExp("TARGET_NAME", target_name);
			r.addRegExp("TEMPLATE", "many");
			insertRuleAt(r, 0);
		}
		r.setTemplate(template);
		return r;
	}

	/**
	 * With a standard template present and use_single_template false, use_many_template true
	 * yields the many template if set, otherwise the blank one, which may be null. Without a
	 * standard template, the many template is returned unless both flags are false, in which case
	 * the blank template is returned. A blank rule alone never yields a template.
	 */
	public String getTemplate(String target_name, boolean use_single_template,
			boolean use_many_template) {
		String t_;
		// Firstly, look up, if specific template is defined:
		t_ = getSingleTemplate(target_name);
		if (t_ != null) {
			if (!use_single_template) {
				String m_ = use_many_template ? getManyTemplate(target_name) : null;
				t_ = m_ != null ? m_ : getBlankTemplate(target_name);
			}
			return t_;
		}
		t_ = getManyTemplate(target_name);
		if (t_ != null) {
			if (!use_single_template && !use_many_template)
				t_ = getBlankTemplate(target_name);
			return t_;
		}
		return null;
	}

	/**
	 * Only rules with a non-empty TEMPLATE pair and a non-empty template name count, so standard
	 * rules keyed by TARGET_NAME alone are left out. A counted rule without TARGET_NAME
	 * contributes "".
	 */
	public Set<String> targetsWithRules() {
		Set<String> result = new HashSet<String>();
		for (final Rule r : m_rules) {
			final String template = r.getPlaceholderValue("TEMPLATE");
			if (!template.isEmpty() && !r.getTemplate().isEmpty()) {
				String target_name = r.getPlaceholderValue("TARGET_NAME");
				result.add(target_name);
			}
		}
		return result;
	}

}
