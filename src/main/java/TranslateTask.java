/*
 * Sends text to the Google translation web page on a worker thread and puts the translated text
 * into a StringItem, reporting progress in a Ticker. run opens the connection, sendRequest posts
 * the language pair and text, and readResponseText pulls the result out of the returned HTML.
 * cancel clears the running flag, which stops run after the request is sent and suppresses the
 * alert for a later IOException. Errors reach the listener as alerts, and translationFinished is
 * called at the end of every run, cancelled or not.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class TranslateTask implements Runnable {

   private final String sourceText;
   private final Ticker ticker;
   private final StringItem resultItem;
   private final int sourceLang;
   private final int targetLang;
   private TranslateListener listener;
   /**
    * Set by run and cleared by cancel; it is checked only after sending and when an IOException is
    * caught.
    */
   private boolean running;

   public TranslateTask(final String source, final Ticker ticker, final StringItem result, int from, int to, TranslateListener listener) {
      this.sourceText = source;
      this.ticker = ticker;
      this.resultItem = result;
      this.targetLang = to;
      this.sourceLang = from;
      this.listener = listener;
   }

   public final void run() {

      running = true;
      ticker.setString("Connect to Google");

      HttpConnection con = null;
      InputStream in = null;
      try {
         // The third argument asks for timeout exceptions, which arrive as IOException and go to
         // the handler below.
         con = (HttpConnection) Connector.open(
                 "http://translate.google.com/translate_t", Connector.READ_WRITE, true);

         ticker.setString("Send Data");
         sendRequest(con);

         // This return still passes through finally, so the connection is closed and the listener
         // is told.
         if (!running) {
            return;
         }

         in = con.openInputStream();

         ticker.setString("Read Data");
         String result = readResponseText(con, in);

         // Target language 0 is decoded as ISO8859_6, all others as ISO8859_1
         String encoding = "ISO8859_1";
         if (targetLang == 0) {
            encoding = "ISO8859_6";
         }
         // getBytes() re-encodes the chars with the platform default encoding, and they are then
         // decoded as the chosen charset. If readResponseText returned null, this call throws a
         // NullPointerException, which the Throwable handler shows as an alert.
         result = new String(result.getBytes(), encoding);
         resultItem.setLabel("Translate");
         resultItem.setText(TextUtil.decodeHtml(result));

      } catch (IOException e) {
         if (running) {
            Alert alert = new Alert("Error", e.getMessage(), null, AlertType.ERROR);
            listener.showAlert(alert);
         }

      } catch (SecurityException e) {
         // Raised, for example, when network access is not permitted; shown with a fixed message.
         Alert alert = new Alert("Error", "Connection Error", null, AlertType.ERROR);
         listener.showAlert(alert);

      } catch (Throwable e) {
         Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
         listener.showAlert(alert);

      } finally {
         try {
            if (in != null) {
               in.close();
            }
            if (con != null) {
               con.close();
            }
         } catch (IOException e) {
         }
         listener.translationFinished();
      }
   }

   private void sendRequest(HttpConnection con) throws IOException {

      con.setRequestMethod(HttpConnection.POST);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      String text = "text=" + UrlEncoder.encode(sourceText);


      // Used for any pair of codes that no branch below matches, such as source 2 with target 3.
      String languages = "en|ar";

      if (sourceLang == 0 && targetLang == 0) {
         languages = "ar|ar";
      } else if (sourceLang == 0 && targetLang == 1) {
         languages = "ar|en";
      } else if (sourceLang == 0 && targetLang == 2) {
         languages = "ar|fr";
      } else if (sourceLang == 0 && targetLang == 3) {
         languages = "ar|es";
      } else if (sourceLang == 1 && targetLang == 0) {
         languages = "en|ar";
      } else if (sourceLang == 1 && targetLang == 1) {
         languages = "en|en";
      } else if (sourceLang == 1 && targetLang == 2) {
         languages = "en|fr";
      } else if (sourceLang == 1 && targetLang == 3) {
         languages = "en|es";
      } else if (sourceLang == 2 && targetLang == 0) {
         languages = "fr|en";
      } else if (sourceLang == 2 && targetLang == 1) {
         languages = "fr|fr";
      } else if (sourceLang == 2 && targetLang == 2) {
         languages = "fr|es";
      } else if (sourceLang == 3 && targetLang == 0) {
         languages = "es|en";
      } else if (sourceLang == 3 && targetLang == 1) {
         languages = "es|fr";
      } else if (sourceLang == 3 && targetLang == 2) {
         languages = "es|es";
      }

      String lang = "langpair=" + languages;
      // Example: source 1 and target 2 give langpair=en|fr, then &text= with the encoded text,
      // then &hl=en&ie=UTF8.
      String message = lang + '&' + text + "&hl=en&ie=UTF8";

      OutputStream out = con.openOutputStream();
      out.write(message.getBytes());
      out.close();
   }

   // Returns the text that follows the second <textarea> tag, up to the next '<'
   private static String readResponseText(final HttpConnection con, final InputStream in) throws IOException {

      // A status other than 200 becomes an IOException carrying the server's response message.
      final int rc = con.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) {
         throw new IOException(con.getResponseMessage());
      }

      boolean inTag = false;
      boolean translating = false;
      int textAreaCount = 0;
      StringBuffer token = new StringBuffer();

      int c;
      // Tag text is collected into token and cleared at each '>', and a closing </textarea> is not
      // counted. Example: for <textarea>a</textarea><textarea>b</textarea>, the second opening tag
      // sets translating, b is collected, and the next '<' returns b.
      while ((c = in.read()) > -1) {
         if (c == '<') {
            if (translating) {
               return token.toString();
            }
            inTag = true;
         }
         if (inTag || translating) {
            token.append((char) c);
         }
         if (c == '>') {
            inTag = false;
            if (token.toString().startsWith("<textarea")) {
               textAreaCount++;
               if (textAreaCount == 2) {
                  translating = true;
               }
            }
            token.setLength(0);
         }
      }
      // Reached when the stream ends before text following the second textarea is closed by a '<'.
      return null;
   }

   public final void cancel() {
      // Does not close the connection; run sees the change only at its next check.
      running = false;
   }
}
