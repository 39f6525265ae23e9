package CyneTix;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.simple.XHTMLPanel;

public class SearchPanel extends JPanel {
	
	private GridBagLayout gbl;
	private GridBagConstraints gbc;
	private JLabel searchLabel;
	private JTextField searchField;
	private JButton clearButton;
	private JButton nextButton;
	private JCheckBox caseSensitiveCheckBox;
	private JCheckBox wholeWordCheckBox;
	private XHTMLPanel xhtmlPanel;
	private XHTMLPanel origXHTMLPanel;
	private JPanel parentPanel;
	private Utilities utils = new Utilities();
	// the style of the spans that mark a match, by which they are told from the page's own spans
	private static final String HIGHLIGHT_STYLE = "background-color:yellow";
	private Document doc;
	private Document origDoc;
	private String searchText = null;
	private String previousSearchText = null;
	
	private DOMPrinter pr = new DOMPrinter();
			

	public SearchPanel()
	{
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		setLayout(gbl);
		searchLabel = new JLabel("Search: ");
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(searchLabel, gbc);
		searchField = new JTextField(20);
		gbc.gridx++;
		add(searchField, gbc);
		nextButton = new JButton("Next");
		gbc.gridx++;
		add(nextButton, gbc);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				searchAction(e);
			}
		});
		clearButton = new JButton("Clear");
		gbc.gridx++;
		add(clearButton, gbc);
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				clearAction(e);
			}
		});
		caseSensitiveCheckBox = new JCheckBox("Case Sensitive");
		gbc.gridx++;
		add(caseSensitiveCheckBox, gbc);
		wholeWordCheckBox = new JCheckBox("Whole word");
		gbc.gridx++;
		add(wholeWordCheckBox, gbc);
	}
	
	private void searchAction(ActionEvent e)
	{
		searchText = searchField.getText().trim();
		boolean isCaseSensitive = caseSensitiveCheckBox.isSelected();
		boolean isWholeWord = wholeWordCheckBox.isSelected();
		
		System.out.println("Searching for: " + searchText);
		doc = xhtmlPanel.getDocument();
		Box rootBox = xhtmlPanel.getRootBox();
		// Cleanup runs only when the text changes. Repeating the same text leaves earlier matches
		// wrapped in spans, which findTextInNode skips, so "Next" moves on to the following match.
		if(!searchText.equals(previousSearchText)){
			rootBox = cleanUpBox(rootBox);
		}
		Box box = getChildByContent(rootBox, searchText, isCaseSensitive, isWholeWord);
		if(box == null){
			JOptionPane.showMessageDialog(this, "Nothing found");
			if(searchText != null){
				// Remembered even on a miss, so repeating the same text skips cleanup.
				previousSearchText = searchText;
			}
			return;
		}
		System.out.println("box y = " + box.getAbsY() + " - halfheight = " + box.getHeight()/2.0);
		// Centres on the match. For example, absY 500 and height 40 give y 480. Values below zero
		// are clamped to the top.
		int y = box.getAbsY() - (box.getHeight()/2);
		System.out.println("y-position of box = " + y);
		if(y < 0){
			y = 0;
		}
		// Clearing the root box makes the panel lay out the modified DOM again, so the new span is
		// rendered before scrolling.
		xhtmlPanel.setRootBox(null);
		xhtmlPanel.revalidate();
		xhtmlPanel.repaint();
		xhtmlPanel.doLayout();
			
		xhtmlPanel.scrollTo(new Point(0, y));
		previousSearchText = searchText;
	}
	
	private void clearAction(ActionEvent e)
	{
		searchField.setText("");
		// Emptying the field makes the text differ from the previous one, so the next search
		// cleans up the highlights.
		searchAction(null);		
	}
	
	private Box getChildByContent(Box b, String searchText, boolean isCaseSensitive, boolean isWholeWord)
	{
		// The deepest box holding the match is returned, so the child boxes are searched first,
		// also those of a box without an element (anonymous and line boxes).
		for(int i = 0; i < b.getChildCount(); i++){			
			Box x = getChildByContent(b.getChild(i), searchText, isCaseSensitive, isWholeWord);
			if(x != null)
				return x;
		}
		try{
			Node node = b.getElement();
			for(int i = 0; node != null && i < node.getChildNodes().getLength(); i++){
				Node n = node.getChildNodes().item(i);
				if(findTextInNode(n, searchText, isCaseSensitive, isWholeWord))
					return b;
			}
		}catch(NullPointerException npe){
			System.out.println("NullPointer exception in getChildByContent");
		}
		return null;
	}	
	
	private boolean findTextInNode(Node node, String text, boolean isCaseSensitive, boolean isWholeWord)
	{
		boolean found = false;
		// Highlight spans are never descended into or matched, so highlighted text is not found
		// twice. Only text nodes are compared.
		if(node.getNodeType() != Node.TEXT_NODE && !isHighlight(node)){
			for(int i = 0; i < node.getChildNodes().getLength(); i++){
				Node childNode = node.getChildNodes().item(i);
				if(findTextInNode(childNode, text, isCaseSensitive, isWholeWord))
					return true;
			}
			return found;
		}
		String nodeText = node.getNodeValue();
		String nodeText2Search = nodeText;
		String searchText2Search = searchText;
		if(nodeText2Search != null && !isCaseSensitive){
			searchText2Search = searchText.toLowerCase();
			nodeText2Search= nodeText.toLowerCase();
		}
		if(utils.contains(nodeText2Search, searchText2Search) && !isHighlight(node)){
			int startIndex = nodeText2Search.indexOf(searchText2Search);
			boolean createSpan = true;
			// a whole word may follow an occurrence inside a longer word: each occurrence up to the text's end is tried
			while(isWholeWord && startIndex >= 0 && !filterWholeWord(nodeText, searchText, startIndex))
				startIndex = startIndex < nodeText2Search.length() ? nodeText2Search.indexOf(searchText2Search, startIndex + 1) : -1;
			if(startIndex < 0)
				createSpan = false;
			int endIndex = startIndex + searchText2Search.length();
			if(createSpan){
				found = true;
				// split the text node and wrap the match in a highlighted span
				Node nextNode = node.getNextSibling();
				Element spanElement = doc.createElement("span");
				spanElement.setAttribute("style", HIGHLIGHT_STYLE);
				spanElement.setTextContent(nodeText.substring(startIndex, endIndex));
				Node before = doc.createTextNode(nodeText.substring(0, startIndex));
				Node after = doc.createTextNode(nodeText.substring(endIndex));
				Node parentNode = node.getParentNode();
				// Text under style or head is left unwrapped and counts as not found, so the
				// search goes on.
				if(!parentNode.getNodeName().equals("style") && !parentNode.getNodeName().equals("head")){
					// nextNode was read before the removal. When it is null, insertBefore appends,
					// so before, span and after still end up where the original node was.
					parentNode.removeChild(node);
					parentNode.insertBefore(before, nextNode);
					parentNode.insertBefore(spanElement, nextNode);
					parentNode.insertBefore(after, nextNode);
					return true;
				}
				return false;
			}
		}	
		return found;
	}
	
	private Box cleanUpBox(Box box)
	{
		System.out.println("cleaning ...");
		Node n = box.getElement();
		n = cleanUpNode(n);
		return box;
	}
	
	// merges highlight spans and adjacent text nodes back into plain text nodes
	private Node cleanUpNode(Node node)
	{
		// Merges highlight spans and neighbouring text into a single text node. A highlight span
		// collapses to its text and empty text nodes are dropped; the page's own spans stay. Element children are cleaned recursively
		// and the children are then rebuilt in order.
		String textAll = "";
		Vector nodesVector = new Vector();
		for(int i = 0; i < node.getChildNodes().getLength(); i++){
			Node n = node.getChildNodes().item(i);
			if(isHighlight(n)){
				String text = n.getTextContent();
				textAll = textAll + text;
			}else if(n.getNodeType() == Node.TEXT_NODE){
				if(n.getNodeValue().length() > 0)
					textAll = textAll + n.getNodeValue();
			}else{				
				if(textAll.length() > 0){
					Node textNode = doc.createTextNode(textAll);
					nodesVector.add(textNode);
					textAll = "";
				}
				n = cleanUpNode(n);
				nodesVector.add(n);
				textAll = "";
			}
		}
		if(textAll.length() > 0){
			Node textNode = doc.createTextNode(textAll);
			nodesVector.add(textNode);
			textAll = "";
		}
		while(node.hasChildNodes())
		   node.removeChild(node.getFirstChild());
		for(int i = 0; i < nodesVector.size(); i++){
			Node n = (Node) nodesVector.elementAt(i);
			node.appendChild(n);
		}
		return node;
	}
	
	// a span made by the search
	private boolean isHighlight(Node node)
	{
		return node.getNodeName().equals("span") && HIGHLIGHT_STYLE.equals(((Element) node).getAttribute("style"));
	}

	private boolean filterWholeWord(String text, String word, int startIndex)
	{
		int wordLength = word.length();
		String str = text.substring(startIndex, startIndex + wordLength);
		int endIndex = startIndex + wordLength - 1;
		// Only a space counts as a word boundary. For example, "cat" in "cat, dog" fails because
		// ',' follows it.
		if((startIndex == 0) || (text.length() <= (endIndex + 1))){
			if((startIndex == 0) && endIndex == text.length() - 1)
				 return true; 	// the search word is the whole text
			if(startIndex == 0){
				if(text.charAt(endIndex + 1) == ' ')
					return true;
			}else{
				if(endIndex == text.length() - 1){
					if(text.charAt(startIndex - 1) == ' ')
						return true;
				}
			}
		} else if(text.charAt(startIndex - 1) == ' ' && text.charAt(endIndex + 1) == ' ')
			return true;
		return false;
	}

	public void setXHTMLPanel(XHTMLPanel xhtmlPanel2)
	{
		xhtmlPanel = xhtmlPanel2;
		origXHTMLPanel = xhtmlPanel;
	}

	public void setParentPanel(JPanel panel)
	{
		parentPanel = panel;
	}
}
