/*
 * Shows a PDF file as a scrollable stack of rendered pages inside the panel returned by
 * getPDFPanel, with a navigation-button strip underneath. The constructor wires the vertical
 * scroll bar to an adjustment listener and to the navigation panel, and both are given the same
 * position vector. setPDFDoc closes any previous document, loads the new file through PDFBox, and
 * fills a single-column grid with one rendered panel per page. closePDFDocument releases the
 * loaded document.
 */
package CyneTix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.pdfbox.PDFReader;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdfviewer.PageWrapper;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;


public class PDFPanePDFBox {


	   private JPanel documentPanel = new JPanel ();
	   private JScrollPane documentScroller;
	   private PDDocument document = null;
	   private boolean printAsPDF = false;
	   /**
	    * Shared by reference with both the listener and the navigation panel; it is created once
	    * in the constructor and never replaced afterwards.
	    */
	   private Vector scrollPanePositionVector;
	   
	   private JPanel mainPanel = new JPanel();

	   private MyScrollBarAdjustmentListener listener;
	   private NavigateButtonsPanel navigatePanel;

	   public PDFPanePDFBox() {
		   super();
		   mainPanel.setLayout(new BorderLayout());
		   documentPanel = new JPanel();
		   documentScroller = new JScrollPane();
		   documentScroller.setViewportView(documentPanel);
		   scrollPanePositionVector = new Vector();
		   listener = new MyScrollBarAdjustmentListener();
		   listener.setScrollPanePositionVector(scrollPanePositionVector);
		   JScrollBar sb = documentScroller.getVerticalScrollBar();
		   sb.addAdjustmentListener(listener);
		   navigatePanel = new NavigateButtonsPanel();
		   navigatePanel.setScrollPanePositionVector(scrollPanePositionVector);
		   navigatePanel.setScrollBar(sb);
		   navigatePanel.create();
		   listener.setNavigateButtonsPanel(navigatePanel);

		   mainPanel.add(documentScroller, BorderLayout.CENTER);
		   mainPanel.add(navigatePanel, BorderLayout.SOUTH);
		   
	   }
	   
	   public JPanel getPDFPanel() {
		   return mainPanel;
	   }

	   public void setPDFDoc(String fileLocation)
	   {
		   
		  // need to first close the PDF (clean up), and de-reference Document
		   closePDFDocument();
		   document = null;
		   
	      InputStream input = null;
	      File f = new File(fileLocation);
	      System.out.println ("trying to parse PDF inputfile at: " + f.getAbsolutePath());
	     try  {
	            input = new FileInputStream(f);
	            // Any failure in opening or parsing, not only a missing file, is caught here and
	            // leaves document null.
	            document = parseDocument(input);
	        }
	        catch (Exception e)
	        {
	            System.out.println("Could not find input file for transformation into PDF");

	        }
	        
	        
	        // On a load failure the pages of the previous document, already closed, are removed.
	        if (document == null) {
	        	documentPanel.removeAll();
	        	documentPanel.repaint();
	        	return;
	        }
	        
	        List pages = document.getDocumentCatalog().getAllPages();
	        documentPanel.removeAll();
	        // One row per page: a 3-page PDF gives a 3-by-1 grid, so the pages stack vertically in
	        // equal-height cells.
	        documentPanel.setLayout(new GridLayout(pages.size(),1));
	        for( int i=0; i<pages.size(); i++ )
	        {
	            PDPage page = (PDPage)pages.get( i );
	            try
	            {
	                // Each page gets its own wrapper and reader; a page that fails to render is
	                // left out, so fewer panels than grid rows are added.
	                PageWrapper wrapper = new PageWrapper(new PDFReader());
	                wrapper.displayPage( page );
	                documentPanel.add(wrapper.getPanel());
	            }
	            catch( IOException ioe )
	            {
	                System.out.println("Could not wrap PDF file");
	            }
	        }
	        documentPanel.setVisible(true);
	        documentScroller.setVisible(true);
		   
	   }
	   
	   public void closePDFDocument() {
		      // Does nothing when no document is loaded. A close failure is only printed, and the
		      // field is not cleared here, so setPDFDoc sets it to null itself.
		      if( document != null )
		        {
		            try
		            {
		                document.close();
		            }
		            catch( IOException ioe )
		            {
		                System.out.println("Cannot close the PDF document");
		            }
		        }
		    
	   }
	   

	   /**
	    * Loads the whole stream into a PDDocument. An encrypted document gets one decrypt attempt,
	    * and if that fails with a password or cryptography error, the error is printed and the
	    * document is still returned.
	    */
	   private static PDDocument parseDocument( InputStream input )
	            throws IOException
	    {
	        PDDocument document = PDDocument.load( input );
	        if( document.isEncrypted() )
	        {
	            try
	            {
	                //Just try using the default password and move on
	                document.decrypt( "" );
	            }
	            catch( InvalidPasswordException e )
	            {
	                System.err.println( "Error: The document is encrypted." );
	            }
	            catch( CryptographyException e )
	            {
	            	e.printStackTrace();
	            }
	        }

	        return document;
	    }	   
	   
}
