/*
 * JUnit tests that build HelpViewer dialogs over files written into a temporary folder, then check
 * what they show: the web view title for HTML, painted pixels for images, index links, the Print
 * and Close buttons, and main. Helpers write tiny PNGs, paint components into images, send mouse
 * events onto links, find buttons by text and close JOptionPane messages. waitFor polls a check on
 * the Swing or JavaFX thread until it holds, and closeWindows disposes every window after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives HelpViewer as main and its constructor create it, on files made in a temporary folder.
 * Needs a display (xvfb-run on a headless machine).
 */
public class HelpViewerTest
{
   /**
    * Lets waitFor run its checks on the Swing event thread; Platform::runLater plays the same part
    * for JavaFX.
    */
   static final Executor SWING = SwingUtilities::invokeLater;
   /**
    * Opaque ARGB values, as BufferedImage.getRGB returns them for a TYPE_INT_RGB image, so painted
    * pixels compare with ==.
    */
   static final int RED  = Color.RED.getRGB();
   static final int BLUE = Color.BLUE.getRGB();

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @After
   public void closeWindows() throws Exception
   {
      // Runs on the event thread and waits, so no window from one test is still showing when a
      // later test searches the showing windows.
      SwingUtilities.invokeAndWait(() -> { for(Window w : Window.getWindows()) w.dispose(); });
   }

   @Test
   public void htmlContentIsLoadedInTheWebView() throws Exception
   {
      File page = tmp.newFile("page.html");
      Files.writeString(page.toPath(), "<html><head><title>Help page</title></head></html>");
      HelpViewer hv = new HelpViewer(null, page.toURI().toURL().toString(), "false");
      JFXPanel panel = (JFXPanel)hv.contentPane;
      // The scene is set later on the JavaFX thread, so the check first waits for a scene and only
      // then reads the engine title there.
      waitFor(Platform::runLater, () -> panel.getScene() != null
         && "Help page".equals(((WebView)panel.getScene().getRoot()).getEngine().getTitle()));
   }

   @Test
   public void imageContentIsStretchedOverThePane() throws Exception
   {
      HelpViewer hv = new HelpViewer("", image("content.png", RED, BLUE), "false");
      // The image is red on the left and blue on the right, so stretched means red in both left
      // corners of the pane and blue in both right ones.
      waitFor(SWING, () -> {
         BufferedImage p = painted(hv.contentPane);
         int w = p.getWidth() - 1, h = p.getHeight() - 1;
         return p.getRGB(0, 0) == RED && p.getRGB(0, h) == RED
            && p.getRGB(w, 0) == BLUE && p.getRGB(w, h) == BLUE;
      });
   }

   @Test
   public void indexLinkLoadsItsImageAndMissingOneIsReported() throws Exception
   {
      String content = image("content.png", BLUE, BLUE);
      image("red.png", RED, RED);
      File index = tmp.newFile("index.html");
      Files.writeString(index.toPath(),
         "<html><body><a href=\"red.png\">red</a><p><a href=\"missing.png\">missing</a></body></html>");
      HelpViewer hv = new HelpViewer(index.toURI().toURL().toString(), content, "false");
      JEditorPane pane = (JEditorPane)hv.indexPane;
      // The index loads later; its text containing "missing" shows the links are laid out and can
      // be located.
      waitFor(SWING, () -> pane.getText().contains("missing"));
      SwingUtilities.invokeAndWait(() -> press(pane, "red"));
      // content.png is all blue, so red at (10, 10) means red.png replaced it.
      waitFor(SWING, () -> painted(hv.contentPane).getRGB(10, 10) == RED);

      // invokeLater rather than invokeAndWait, since the error message is modal and would block
      // this thread until closeMessage closes it.
      SwingUtilities.invokeLater(() -> press(pane, "missing"));
      closeMessage("Unable to Load '" + new File(tmp.getRoot(), "missing.png").toURI().toURL() + "'");

      // The empty string, the text "null" and a real null each leave the viewer without an index
      // pane.
      for(String none : new String[] {"", "null", null})
         assertNull(new HelpViewer(none, content, "false").indexPane);
   }

   @Test
   public void printOnLinuxIsNotYetSupported() throws Exception
   {
      HelpViewer hv = new HelpViewer(null, image("content.png", RED, RED), "false");
      SwingUtilities.invokeLater(() -> button(hv, "Print").doClick());
      closeMessage("This function not yet supported on this Platform");
   }

   @Test
   public void closeDeletesTheContentOnlyWhenTicked() throws Exception
   {
      String url = image("content.png", RED, RED);
      File file = new File(new URL(url).getFile());
      HelpViewer keep = new HelpViewer(null, url, "false");
      // With "false" there is no checkbox, so Close can only keep the file.
      assertNull(keep.cb);
      SwingUtilities.invokeAndWait(() -> button(keep, "Close").doClick());
      assertFalse(keep.isDisplayable());
      assertTrue(file.exists());

      HelpViewer delete = new HelpViewer(null, url, "true");
      // Ticks the box and clicks Close in one event-thread task.
      SwingUtilities.invokeAndWait(() -> {
         delete.cb.setSelected(true);
         button(delete, "Close").doClick();
      });
      assertFalse(delete.isDisplayable());
      assertFalse(file.exists());
   }

   @Test
   public void mainOpensTheDialogOrShowsTheException() throws Exception
   {
      String url = image("content.png", RED, RED);
      HelpViewer.main(new String[] {"null", url, "false"});
      Window hv = null;
      // Keeps the last showing window in the order getWindows returns them.
      for(Window w : Window.getWindows())
         if(w.isShowing())
            hv = w;
      assertEquals(url, ((HelpViewer)hv).getTitle());
      // centred, so that its buttons are on the screen
      assertTrue(hv.getGraphicsConfiguration().getBounds().contains(hv.getBounds()));

      // Run on its own thread because main blocks on the modal exception message; with two
      // arguments, reading the third fails as shown below.
      Thread t = new Thread(() -> HelpViewer.main(new String[] {"null", url}));
      t.start();
      closeMessage("java.lang.ArrayIndexOutOfBoundsException: Index 2 out of bounds for length 2");
      t.join(10000);
   }

   // Writes a 2x1 PNG, left pixel then right pixel, and returns its file URL.
   String image(String name, int left, int right) throws Exception
   {
      BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
      image.setRGB(0, 0, left);
      image.setRGB(1, 0, right);
      File f = tmp.newFile(name);
      ImageIO.write(image, "png", f);
      return f.toURI().toURL().toString();
   }

   static BufferedImage painted(JComponent c)
   {
      // Sized from the component's current bounds, so it needs a laid-out component; BufferedImage
      // rejects a zero width or height.
      BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      c.paint(image.getGraphics());
      return image;
   }

   // Hovers the link with this text, then presses the mouse on it, as a user does.
   static void press(JEditorPane pane, String text)
   {
      try
      {
         String all = pane.getDocument().getText(0, pane.getDocument().getLength());
         // Finds the first occurrence of the text; x + 2 lands just inside its first character and
         // y at the middle of the line.
         Rectangle r = pane.modelToView2D(all.indexOf(text)).getBounds();
         int x = r.x + 2, y = r.y + r.height / 2;
         long now = System.currentTimeMillis();
         pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false));
         pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK,
            x, y, 1, false, MouseEvent.BUTTON1));
      }
      catch(Exception e)
      {
         // Wraps the checked exceptions from getText and modelToView2D so the method can be called
         // from lambdas.
         throw new IllegalStateException(e);
      }
   }

   static JButton button(Container c, String text)
   {
      for(Component child : c.getComponents())
      {
         if(child instanceof JButton && text.equals(((JButton)child).getText()))
            return (JButton)child;
         // Searches depth first and returns the first match in component order, or null when none
         // has this text.
         JButton inside = child instanceof Container ? button((Container)child, text) : null;
         if(inside != null)
            return inside;
      }
      return null;
   }

   // Waits for the modal message with this text, then closes it.
   static void closeMessage(String text) throws Exception
   {
      waitFor(SWING, () -> {
         for(Window w : Window.getWindows())
         {
            if(!w.isShowing() || !(w instanceof JDialog))
               continue;
            // Assumes the JOptionPane is the dialog's first content component; String.valueOf also
            // copes with a null message.
            Component c = ((JDialog)w).getContentPane().getComponent(0);
            if(c instanceof JOptionPane && text.equals(String.valueOf(((JOptionPane)c).getMessage())))
            {
               w.dispose();
               return true;
            }
         }
         return false;
      });
   }

   // Runs the check on the given UI thread until it holds, for 20 seconds at most.
   static void waitFor(Executor thread, Callable<Boolean> check) throws Exception
   {
      long end = System.currentTimeMillis() + 20000;
      while(true)
      {
         // A FutureTask runs only once, so each poll needs a new one; get blocks until the UI
         // thread has run it and rethrows any failure in the check.
         FutureTask<Boolean> task = new FutureTask<>(check);
         thread.execute(task);
         if(task.get())
            return;
         // Fails the test once 20 seconds have passed, otherwise polls again after 50 ms.
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }
}
