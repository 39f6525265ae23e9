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

/**
 * Search bar for an XHTMLPanel. It highlights the first match of the entered text by wrapping it
 * in a yellow <span>, and pressing Next again finds the following match. setXHTMLPanel must be
 * called before any button is pressed, because searchAction reads xhtmlPanel.
 */
public class SearchPanel_until_2007_10_22 extends JPanel {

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
	private Utilities utils = new Utilities(); // for String manipulations
	
	private Document doc;	// Document in XHTMLPanel
	private Document origDoc; // Document in original XHTMLPanel
	private String searchText = null;
	private String previousSearchText = null;
	
	private DOMPrinter pr = new DOMPrinter(); // debug tool
		
	public SearchPanel_until_2007_10_22() {
					
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		this.setLayout(gbl);
		
		
		searchLabel = new JLabel("Search: ");
		gbc.gridx = 0;
		gbc.gridy = 0;
		this.add(searchLabel, gbc);
				
		searchField = new JTextField(20);
		gbc.gridx++;
		this.add(searchField, gbc);
		
		nextButton = new JButton("Next");
		gbc.gridx++;
		this.add(nextButton, gbc);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				searchAction(e); }  });
		
		clearButton = new JButton("Clear");
		gbc.gridx++;
		this.add(clearButton, gbc);
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				clearAction(e); }  });	
		
		caseSensitiveCheckBox = new JCheckBox("Case Sensitive");
		gbc.gridx++;
		this.add(caseSensitiveCheckBox, gbc);	
		
		wholeWordCheckBox = new JCheckBox("Whole word");
		gbc.gridx++;
		this.add(wholeWordCheckBox, gbc);
		
				
	}
	
	private void searchAction(ActionEvent e) {
			
		// string to highlight 
		searchText = searchField.getText().trim();
		// whether case sensitive
		boolean isCaseSensitive = caseSensitiveCheckBox.isSelected();
		boolean isWholeWord = wholeWordCheckBox.isSelected();
		System.out.println("Searching for: " + searchText);			
						
		// Refreshed on every search because getChildByContent and cleanUpNode create nodes through
		// doc. Those nodes must come from the same Document they are inserted into.
		doc = xhtmlPanel.getDocument();		
		Box rootBox = xhtmlPanel.getRootBox(); // get access to document
		
		// Keeping the spans while the text is unchanged is what makes Next advance. Text already
		// inside a <span> is never matched again, so the search moves on to the next occurrence. A
		// new text first merges all spans back into plain text.
		if (!searchText.equals(previousSearchText)) { // if new search text, clean up otherwise skip this step
			rootBox = cleanUpBox(rootBox);	// clean DOM from <span>s's (no iterated search highlight)	
		}			
		Box box = getChildByContent(rootBox,searchText, isCaseSensitive, isWholeWord);	// change DOM, box is a root box		

		if (box == null) { // text is not found
			System.out.println("Text not found");		
			JOptionPane.showMessageDialog(this, "Nothing found");
			if (searchText != null) {
				previousSearchText = searchText;
			}
			return;
		}
					
		// new Box's y coordinate (the middle of this box)
		int y = box.getAbsY()+box.getHeight()/2;
		if (y<0) y = 0;
				
		// print DOM for debugging
		pr.printNode(rootBox.getElement());	
				
		xhtmlPanel.setRootBox(null); // because Document has changed
		xhtmlPanel.revalidate();
		xhtmlPanel.repaint();
		xhtmlPanel.doLayout();
		xhtmlPanel.scrollTo(new Point(0,y));	
		
		previousSearchText = searchText;
		
	}
	
	/**
	 * Runs a search with the emptied field. The changed text makes searchAction strip all
	 * highlights first. The null event is never read.
	 */
	private void clearAction(ActionEvent e ) {
		searchField.setText("");
		searchAction(null);
	}
		
	
	/**
	 * Highlights the first occurrence of the search text in the box or its children.
	 * @param isWholeWord - find "Social" but skip "Social Security"
	 * @return the box whose element contains the highlighted text, or null if nothing is found
	 */
	
	private Box getChildByContent (Box b, String searchText, boolean isCaseSensitive, boolean isWholeWord) {
		
		// A box without a DOM element (an anonymous or line box) has no text of its own; its
		// child boxes are searched below.

		try {					
			// b.getElement() should return a DOM element that corresponds to the box
			
			// changes the Document while searching
			Node node = b.getElement();
			
			for (int i=0; node!=null && i<node.getChildNodes().getLength(); i++) {
				Node n = node.getChildNodes().item(i);
				
				System.out.println("\nsearching text in node = ");
				pr.printNode(n);
				System.out.println("is text node = " + (n.getNodeType()==Node.TEXT_NODE));
				System.out.println("node name = " + n.getNodeName());
				if (n.getNodeName().equals("i")) {
					System.out.println("printing <i> node:");
					pr.printNode(n);
					System.out.println("<i> node has " + n.getChildNodes().getLength() + " children");
				}
				
				
				String nodeText = n.getNodeValue();	 // the value of a node depends on its type			
				System.out.println("nodeText = " + nodeText);
				
				if (nodeText!=null) {
					String nodeText2Search = nodeText;
					String searchText2Search = searchText;
					
					if (!isCaseSensitive) {
						searchText2Search = searchText.toLowerCase();
						nodeText2Search = nodeText.toLowerCase();
					}	
					System.out.println("contains search text = " + utils.contains(nodeText2Search,searchText2Search));					
														
					if ( (n.getNodeType()==Node.TEXT_NODE) && 
						 utils.contains(nodeText2Search,searchText2Search)) {
												
						if (!node.getNodeName().equals("span")) {
							
							// wrap the found text in a highlighted <span>:
							// <parent>before<span>found</span>after</parent>, where parent is usually <p>, <b>, <u>
											
							Node nextNode = node.getChildNodes().item(i+1);
							
							// Example: nodeText "Biweekly Social pay", searching "social" without
							// case sensitivity, gives startIndex 9 and endIndex 15. That splits
							// into "Biweekly ", <span>Social</span> and " pay".
							int startIndex = nodeText2Search.indexOf(searchText2Search);
							int endIndex = startIndex + searchText2Search.length(); 
							
							boolean createSpan = true; // by default a span is created; whole word mode may skip it					
							if (isWholeWord) {
								// A rejected match creates no span, and the loop goes on to the
								// next child node. Later occurrences inside this same text node
								// are not tried.
								createSpan = filterWholeWord(nodeText, searchText, startIndex); 
							}
							
							if (createSpan) {							
								
								Element spanElement = doc.createElement("span");
								spanElement.setAttribute("style","background-color:yellow");
								spanElement.setTextContent(nodeText.substring(startIndex,endIndex));							
								
								//Construct new nodes
								Node before = doc.createTextNode(nodeText.substring(0,startIndex));
								Node after = doc.createTextNode(nodeText.substring(endIndex));
								// remove the original text node and append new nodes
								node.removeChild(n);					
								// All three go in before nextNode, so they take n's former
								// position in order. before or after may be empty text, which
								// cleanUpNode drops on the next clean-up.
								node.insertBefore(before,nextNode);
								node.insertBefore(spanElement,nextNode);
								node.insertBefore(after,nextNode);
									
								return b;						
							}
	
						}									
					}					
				}				
			}
		} catch (NullPointerException npe) {
			System.out.println("NullPointer exception in getChildByContent");
		}
		
		// search word not found, dig deeper
		System.out.println("\ndigging deeper ...");		
		System.out.println("box has " + b.getChildCount() + " children");
		
		// Depth-first over the child boxes. The first box that returns a match ends the whole
		// search.
		for(int i=0; i<b.getChildCount(); i++) {
			Box x= getChildByContent(b.getChild(i),searchText, isCaseSensitive,isWholeWord);
			System.out.println("treating box # " + i + " from " + b.getChildCount());			
			if(x!=null){
				System.out.println("returning box x = " + i + " from " + b.getChildCount());
				return x;
			}
		}
		// nothing found
		return null;
	}


	// cleans the box's DOM from highlight <span>s and returns the same box
	private Box cleanUpBox(Box box) { 
		
		System.out.println("cleaning ...");
		
		Node n = box.getElement();
		
		n = cleanUpNode(n);
						
			return box;
	}
	
	
	/**
	 * Rebuilds the children of node. Runs of text nodes and <span>s, including spans not made by
	 * the search, become a single text node. Other elements are cleaned recursively and keep their
	 * place. Example: <p>a<span>b</span>c<i>d</i></p> becomes <p>abc<i>d</i></p>.
	 */
	private Node cleanUpNode(Node node) {
		
		//clean up child nodes
		String textAll = ""; // text to substitute <span>s
		Vector nodesVector = new Vector();

		for (int i=0; i<node.getChildNodes().getLength(); i++) {
			
			Node n = node.getChildNodes().item(i);
							
			if ( n.getNodeName().equals("span") ) {
				
				String text = n.getTextContent();
				textAll += text;
			} 
			else if (n.getNodeType()==Node.TEXT_NODE) {	
					
				if (n.getNodeValue().length()>0) {
					textAll += n.getNodeValue();
				}				

			} else {			
					
				if (textAll.length()>0) {
					Node textNode = doc.createTextNode(textAll);
					nodesVector.add(textNode);
					textAll = "";
				}								
					
				n = cleanUpNode(n);					
				nodesVector.add(n);
				textAll = "";					
			}		
		}				

		if (textAll.length()>0) {
			Node textNode = doc.createTextNode(textAll);
			nodesVector.add(textNode);
			textAll = "";
		}
		
		// remove all child nodes		
		while(node.hasChildNodes() ) {
			node.removeChild(node.getFirstChild());
		}

		// append the vector of cleared nodes to node
		for(int i=0; i<nodesVector.size(); i++) {
			Node n = (Node)nodesVector.elementAt(i);
			node.appendChild(n);
		}

		return node;
	}
	
	
	/**	
	 * @param text - whole text containing the word
	 * @param word - word to search for, text matches the search word
	 * @param startIndex - index in the text at which the word starts
	 * @return return true if text contains the word as a whole word. E.g. word = "Social" returns true for "bla bla Social bla bla", but false for "bla bla Social Security bla bla"
	 */
	private boolean filterWholeWord(String text, String word, int startIndex) {

		// algorithm:
		//  check that the chars before and after the word are ' '
			
		int wordLength = word.length();

		System.out.println("word = " + word);
		System.out.println("text = " + text);
		System.out.println("wordLength = "+ wordLength);
		
		String word2Test = text.substring(startIndex,startIndex+wordLength);
		System.out.println("word2Test = " + word2Test);
		// endIndex is inclusive. For startIndex 9 and a word of length 6 it is 14.
		int endIndex = startIndex+wordLength-1;
		
		System.out.println("startIndex = " + startIndex);
		System.out.println("endIndex = " + endIndex);
		System.out.println("text.length = " + text.length());
		

		// word inside the text, with characters on both sides
		if ( (startIndex!=0) && (text.length()>endIndex+1) ) {
			

			System.out.println("text.charAt(startIndex-1) = " + text.charAt(startIndex-1));	
			System.out.println("text.charAt(endIndex) = " + text.charAt(endIndex+1));
		
			// Only a space counts as a word boundary. In "Social, Security" the word "Social" is
			// rejected because the next character is ','.
			if( (text.charAt(startIndex-1) == ' ') &&
				(text.charAt(endIndex+1) == ' ')      ) { 
		
				return true;
			}
		} else {  // word at the beginning or at the end of the text, or word = text
									
			// e.g. "Social Security" starts with the word "Social"
			// or it is located at the end of the sentence "Biweekly Social"

			if ( (startIndex==0) && (endIndex==text.length()-1)) {
				// word = text, startIndex = 0, endIndex = word.length-1
				return true;
				
			}  else if (startIndex==0) { // word in the beginning of the sentence
				
				if (text.charAt(endIndex+1) == ' ') {
					return true;
				}	
				
			} else if (endIndex==text.length()-1) { // word in the end of the sentence
				
				if (text.charAt(startIndex-1) == ' ') {
					return true;
				}
			}			
		}
		
		// nothing found
		return false;
	}

	
	/**
	 * Both fields refer to the same panel.
	 */
	public void setXHTMLPanel(XHTMLPanel xhtmlPanel) {
		this.xhtmlPanel = xhtmlPanel;
		origXHTMLPanel = xhtmlPanel;
	}
	
	public void setParentPanel(JPanel parentPanel) {
		this.parentPanel = parentPanel;
	}
}
