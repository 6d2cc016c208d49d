/*
 * Holds one MediaMetadataRetriever opened on a given path: the constructor sets the source,
 * extractMetadata reads single keys from it, and release frees it. Because the retriever is final,
 * a reader serves one path and is unusable after release.
 */
package seltalin.com.main;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

@TargetApi(10)
public class MetadataReader
{
   private final MediaMetadataRetriever retriever;
   
   /**
    * setDataSource runs here, so a bad path fails at construction, after the retriever is
    * released.
    */
   public MetadataReader(String path) throws IOException
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(path);
      } catch (RuntimeException e) {
         retriever.release();
         throw e;
      }
      this.retriever = retriever;
   }
   
   public String extractMetadata(int key)
   {
      return retriever.extractMetadata(key);
   }
   
   public void release() throws IOException
   {
      retriever.release();
   }
}
