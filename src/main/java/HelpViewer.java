/*
 * Shows one help document in a dialog, with an optional index of links beside it and Print and
 * Close buttons below. HTML content (a URL ending in ".html") is rendered by a JavaFX WebView
 * embedded in Swing. Any other content URL is read as an image and painted, stretched, over an
 * editor pane. The constructor builds and shows everything. The index pane's latest hyperlink
 * event is kept in indexHL, and a mouse press on the index loads that link as the image. Close can
 * delete the content file, and Print passes it to the operating system.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class  HelpViewer extends JDialog implements WindowListener 
{
   // variables
   public JComponent      indexPane   = null;
   /**
    * Holds a JFXPanel for ".html" content and otherwise an anonymous JEditorPane that paints
    * bimage. It stays null if openWebURL returns null.
    */
   protected JComponent   contentPane = null;
   protected JSplitPane   sp;
   protected JScrollPane  jsp;
   public JCheckBox       cb;
   HyperlinkListener      chl;
   HyperlinkListener      ihl;
   /**
    * width and depth are the dialog's initial size, applied once at the end of the constructor.
    */
   int                    width     = 800;
   int                    depth     = 600;
   /**
    * Image drawn over the non-HTML content pane. It is replaced whenever an index link is pressed.
    */
   BufferedImage          bimage    = null;
   /**
    * Latest hyperlink event of any type from the index pane. The mouse listener acts on it only
    * while it is an ENTERED event.
    */
   HyperlinkEvent         indexHL   = null;
   
   public HelpViewer(String indexURL,String contentURL,String deleteOption)
   {
      // Boolean.valueOf gives true only for "true" in any case. null or other text gives false, so
      // no check box is made.
      boolean optionToDelete = Boolean.valueOf(deleteOption);
      setTitle(contentURL);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Container content = getContentPane();
      content.setLayout(new BorderLayout());
      JPanel jp = new JPanel();
      // Check Box for permanently deleting the file
      if(optionToDelete)
      {
         // cb stays null when the option is off, which the Close handler checks before reading it.
         cb = new JCheckBox("Don't show me again");
         cb.setBounds(0,0,200,25);
         jp.add(cb);  
      }
      JButton pb = new JButton("Print");
      jp.setSize(200,30);
      pb.addActionListener(new ActionListener(){
         @Override
         public void actionPerformed(ActionEvent ae)
         {
            try
            {
               // Example: "file:./docs/a.html" loses "file:" and then "./" and becomes
               // "docs/a.html", which is resolved against the working directory. Non-"file:" URLs
               // pass through unchanged.
               String theFilename = contentURL;
               if (theFilename.startsWith("file:"))
               {
                  theFilename = theFilename.substring(5);
                  if (theFilename.startsWith("./"))
                     theFilename = theFilename.substring(2);
                  File f = new File(theFilename);
                  theFilename = f.getAbsolutePath(); 
               }
               // Any exception from opening the file is swallowed without a message.
               ExecuteLocalLink(theFilename);
            }
            catch(Exception e)
            {
               
            }
         }
      });
      pb.setPreferredSize(new Dimension(100,25));
      pb.setVisible(true);
      jp.add(pb);
      pb = new JButton("Close");
      pb.addActionListener(new ActionListener(){
         @Override
         public void actionPerformed(ActionEvent ae)
         {
            try
            {
               // The file is deleted only when the check box exists and is ticked.
               if(cb!=null && cb.isSelected())
               {
                  // The path part of the URL becomes the file path. A malformed URL throws and
                  // lands in the catch, which reports it and still disposes the dialog.
                  File f = new File((new URL(contentURL)).getFile());
                  f.delete();
               }
               dispose();
               ihl=null;
               chl = null;
               indexPane = null;
               contentPane = null;
               sp = null;
               jsp = null;
            }
            catch(Exception e)
            {
               JOptionPane.showMessageDialog(null, "Couldn't delete "+contentURL);
               dispose();
            }
         }
      });
      pb.setPreferredSize(new Dimension(100,25));
      pb.setVisible(true);
      jp.add(pb);
      content.add(jp,BorderLayout.SOUTH);
      // The suffix test is case-sensitive, so ".htm" or ".HTML" takes the image path further down.
      if(contentURL.endsWith(".html"))
      	contentPane  = openWebURL(contentURL);
      // The literal text "null" counts as absent, since main passes arguments as text.
      if(indexURL!=null && indexURL.length()>0 && !indexURL.equals("null"))
      {
         // JEditorPane fires hyperlink events only when not editable, which is why editing is
         // turned off below.
         indexPane = new JEditorPane();
         ((JEditorPane)indexPane).setEditable(false);
         indexPane.setMinimumSize(new Dimension(150,60));
         openURL(((JEditorPane)indexPane),indexURL);
         ((JEditorPane)indexPane).addHyperlinkListener(ihl = new HyperlinkListener(){
            @Override
            public void hyperlinkUpdate(HyperlinkEvent he)
            {
               try
               {
                  // ENTERED, EXITED and ACTIVATED events all overwrite the field, so it tracks
                  // only the latest one.
                  indexHL = he;
               }
               catch (Exception e )
               {
               }
            }
         });
          ((JEditorPane)indexPane).addMouseListener(new MouseAdapter()
          {
            @Override
            public void mousePressed(MouseEvent me)
            {
               // no hyperlink has been hovered yet
               if(indexHL == null)
                  return;
               // A press loads the link only while the pointer is still over a link it entered.
               // After EXITED, or after a click's ACTIVATED, a press does nothing until the link
               // is entered again.
               HyperlinkEvent.EventType type = indexHL.getEventType();
               if(type == HyperlinkEvent.EventType.ENTERED)
               {
                  try
                  {
                     // ImageIO.read returns null for data it cannot decode, which clears the drawn
                     // image. If contentPane is null, the exception is caught and shows the same
                     // message.
                     bimage = ImageIO.read(indexHL.getURL());
                     contentPane.repaint();
                  }
                  catch(Exception e)
                  {
                     JOptionPane.showMessageDialog(contentPane,String.format("Unable to Load '%s'",indexHL.getURL().toString()));
                  }
               }
            }
         });

         jsp = new JScrollPane(indexPane);
         jsp.setHorizontalScrollBarPolicy(
             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      }
      if(!contentURL.endsWith(".html"))
      {
         try
         {
            // Paints the normal editor content first, then draws the image on top of it.
            contentPane  = new JEditorPane(){
               @Override
               public void paint(Graphics g)
               {

                  super.paint(g);
                  // ImageIO.read yields null for content it cannot decode
                  if(bimage == null)
                     return;
                  // The image is rescaled on every paint to fill the pane without keeping its
                  // proportions: a 400x300 image in a 600x500 pane is stretched to 600x500.
                  g.drawImage(
                    bimage.getScaledInstance(contentPane.getWidth(),    
                        contentPane.getHeight(), Image.SCALE_SMOOTH),    
                        0, 0, contentPane);    
               }
            };
            // Read after the pane exists, so content that cannot be read still leaves a pane for
            // the index links to fill.
            bimage = ImageIO.read(new URL(contentURL));
         }
         catch(Exception e)
         {
            // A bad URL or read error leaves a blank pane that index links can still fill.
            bimage = null;
         }
      }
      // JSplitPane accepts null sides. With no index, the divider sits at 0 so the content takes
      // the full width.
      sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,indexPane,contentPane);
      if(indexPane!=null)
        sp.setDividerLocation(200);
      else
        sp.setDividerLocation(0);
      sp.setVisible(true);
      content.add(sp);
      setSize(width, depth);
      // Passing null centres the dialog on the screen.
      setLocationRelativeTo(null);
      setVisible(true);
   }
   
   public void ExecuteLocalLink( String fileName)
    {
      // 3 means unrecognised. It and Linux (2) both reach the default branch.
      int osType = 3;
      // Only the start of os.name matters, since the architecture is appended after a colon.
      String os = System.getProperty("os.name")+":"+System.getProperty("os.arch");

      if(os.startsWith("Mac"))  osType = 0;
      if(os.startsWith("Windows")) osType = 1;
      if(os.startsWith("Linux")) osType = 2;

      try
      {
         switch (osType) 
         {
            case 0 :  
               // The argument array hands the file name to "open" as a single argument, so spaces
               // in the path need no quoting.
               Runtime.getRuntime().exec(
                 new String[]{"open" , fileName});
               break;
            case 1 :  
               // Run through cmd /c, rundll32 opens the file with its associated program. The
               // quotes keep paths with spaces intact.
               Runtime.getRuntime().exec(
                 new String[]{"cmd" , "/c" , 
                   "rundll32 SHELL32.DLL,ShellExec_RunDLL " +
                  "\"" + fileName + "\""});  
               break;    
            case 2 :  
            default: 
               JOptionPane.showMessageDialog(null, "This function not yet supported on this Platform");
               break;
         }
      }
      catch(Exception e)
      {
         // Reached when exec throws, for example if the command cannot be started.
         JOptionPane.showMessageDialog(null, "Unable to Open HelpFile");
      }
   }
   protected void openURL(JEditorPane thePane,String urlString)
   {
      // An empty string or "null" is skipped silently, while a real load failure shows a dialog.
      if (urlString.equals("") || urlString.equals("null"))
        return;
      try
      {  URL url = new URL(urlString);
         thePane.setPage(url);
      } catch(Exception e)
      {
         JOptionPane.showMessageDialog(null, "Couldn't open "+urlString);
      }
   }
   protected void openURL(JEditorPane thePane,URL url)
   {
     try
      {  
         thePane.setPage(url);
      } catch(Exception e)
      {
         JOptionPane.showMessageDialog(null, "Couldn't open "+url.toString());
      }
   }
    
    /**
     * Returns the panel at once, while the WebView is filled later on the JavaFX thread.
     */
    protected JFXPanel  openWebURL(String urlString)
    {
        if (urlString.equals("") || urlString.equals("null"))
           return null;
        try
        {  
           // Creating a JFXPanel starts the JavaFX runtime, which must happen before
           // Platform.runLater is called.
           final JFXPanel jfxPanel = new JFXPanel();
           Platform.runLater(() -> 
           {
             // This method is invoked on JavaFX thread
             WebView webView = new WebView();
             // The placeholder text is replaced as soon as load starts fetching the URL.
             webView.getEngine().loadContent("<html> Hello World!");
              webView.getEngine().load(urlString);
               jfxPanel.setScene(new Scene(webView));
           });
           jfxPanel.setSize(600,800);
           return jfxPanel;
        } catch(Exception e)
        {
           JOptionPane.showMessageDialog(null, e.toString());
           return null;
        }
     }
    
    void SetSize(int width,int height)
    {
       this.setSize(width, height);
    }
   @Override
   public void windowActivated (WindowEvent e) {}
   /** 
    * Empty method called when a window becomes inactive.
    * 
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowDeactivated (WindowEvent e) {}
    /** 
    * Empty method called when a window has been closed.
    *
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowClosed (WindowEvent e) {}
    /** 
    * Empty method called when a window is closing.
    *
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowClosing (WindowEvent e) {} 
    /** 
    * Empty method called when a window has been iconified.
    *
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowIconified (WindowEvent e) {}
    /** 
    * Empty method called when a window has been de-iconified.
    *
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowDeiconified (WindowEvent e) {}
    /**  
    * Empty method called when a window has been opened.
    *
    * @param e The WindowEvent defining the event.    
    */
    @Override
    public void windowOpened (WindowEvent e) {}

   /**
    * @param args the command line arguments
    */
   public static void main(String[] args)
   {
      // With no arguments, fixed demo paths are opened. The index path there is non-empty, so
      // indexPane is set.
      if(args.length==0)
      {
         JOptionPane.showMessageDialog(null,"args.length = 0");
         String fn =  
   "file:/OfficeData/NetBeans Projects/EstimatorVJ Installer/JEstimator/Extras/Release Notes.html";
         HelpViewer hv =new HelpViewer("file:///Users/sampleuser/MyDocuments/Desktop/IndexTest.html", fn, "false");
         hv.indexPane.setMinimumSize(new Dimension(150,100));
      }
      else
      {
         try
         {
            // Arguments are index URL, content URL and delete option. Fewer than three arguments
            // throw an exception, which is shown in a dialog.
            HelpViewer hv = new HelpViewer(args[0],args[1],args[2]);
            // indexPane is null when no index URL was given.
            if(hv.indexPane!=null)
              hv.indexPane.setMinimumSize(new Dimension(150,100));
         }
         catch(Exception e)
         {
            JOptionPane.showMessageDialog(null, e);
         }
      }
   }
}
