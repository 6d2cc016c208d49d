package seltalin.com.main;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

@TargetApi(10)
public class MetadataReader
{
   private final MediaMetadataRetriever retriever;
   
   /**
    * setDataSource runs here, so a bad path fails at construction.
    */
   public MetadataReader(String path)
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(path);
      this.retriever = retriever;
   }
   
   public String extractMetadata(int key)
   {
      return retriever.extractMetadata(key);
   }
   
   /**
    * Call once when done; the retriever is not usable afterwards.
    */
   public void release() throws IOException
   {
      retriever.release();
   }
}
