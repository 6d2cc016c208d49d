/*
 * Contract for a list adapter that loads, filters and lists a library location's entries and turns
 * a row view into an item intent.
 */
package seltalin.com.main;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import seltalin.com.mp3offline.LibraryLocation;

public interface FileBrowser extends ListAdapter
{
   Object loadFiles();
   void setFiles(Object files);
   
   void setFilter(String filter);
   LibraryLocation getLocation();
   
   LibraryLocation locationAt(long id);
   int getMediaType();
   
   Intent buildItemIntent(View view);
   
   void clearFiles();
}
