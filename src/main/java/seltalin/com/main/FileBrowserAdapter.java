/*
 * Lists one directory as rows, with folders first, for the library screen. loadFiles reads the
 * current location's entries through the name filter and sorts them; setFiles then installs that
 * array and invalidates the list. The first loadFiles for a location starts a FolderObserver,
 * which asks the activity's loader to reload this adapter on any change; setLocation stops it.
 * Clicks on a row's title or arrow become intents sent to the activity.
 */
package seltalin.com.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import seltalin.com.mp3offline.LibraryLocation;
import seltalin.com.mp3offline.SeltaLinMp3OfflineActivity;
import seltalin.com.vn.R;

public class FileBrowserAdapter extends BaseAdapter implements View.OnClickListener, FileBrowser
{
   private static final Pattern whitespacePattern = Pattern.compile("\\s+");
   private static final Pattern separatorPattern = Pattern.compile(File.separator);
   
   private final Drawable folderIcon;
   private final LayoutInflater inflater;
   
   private File[] files;
   /**
    * Holds the lowercased words from setFilter, and a name must contain every word: for "rock
    * live" the name "Live_Rock.mp3" passes. A leading space yields an empty first word, which
    * every name contains.
    */
   String[] filterWords;
   private final FilenameFilter fileFilter = new FilenameFilter()
   {
      @Override
      public boolean accept(final File dir, final String filename)
      {
         // Names starting with a dot are hidden even when no filter is set.
         if(filename.charAt(0) == '.')
            return false;
         if(filterWords == null)
            return true;
         String lowerName = filename.toLowerCase();
         for(String word: filterWords)
         {
            if(!lowerName.contains(word))
               return false;
         }
         return true;
      }
   };
   private final Comparator<File> fileComparator = new Comparator<File>()
   {
      @Override
      public int compare(File f1, File f2)
      {
         boolean d1 = f1.isDirectory();
         boolean d2 = f2.isDirectory();
         // Entries of the same kind sort by name ignoring case; otherwise the directory comes
         // first, so [b.mp3, Music/, a.mp3] orders as Music/, a.mp3, b.mp3.
         if(d2 == d1)
            return f1.getName().compareToIgnoreCase(f2.getName());
         return d2 ? 1 : -1;
      }
   };
   
   private FolderObserver observer;
   
   public FileBrowserAdapter(SeltaLinMp3OfflineActivity activity, LibraryLocation location)
   {
      this.activity = activity;
      this.location = location;
      
      folderIcon = activity.getResources().getDrawable(R.drawable.folder);
      inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A null location falls back to the external storage root.
      setLocation(location == null ? locationFromFile(Environment.getExternalStorageDirectory()) : location);
   }
   
   @Override
   public Object loadFiles()
   {
      // location.data must hold a File, as locationFromFile builds it.
      File dir = location == null ? new File("/") : (File)location.data;
      // Watching starts here once per location, since setLocation clears observer.
      if(observer == null)
         observer = new FolderObserver(dir.getPath());
      // listFiles returns null when dir is unreadable or not a directory; that null reaches
      // setFiles, and getCount then reports 0.
      File[] files = dir.listFiles(fileFilter);
      if(files != null)
         Arrays.sort(files, fileComparator);
      return files;
   }
   
   @Override
   public void setFiles(Object files)
   {
      this.files = (File[])files;
      this.notifyDataSetInvalidated();
   }
   
   @Override
   public void clearFiles()
   {
      this.files = null;
      this.notifyDataSetInvalidated();
   }
   
   @Override
   public int getCount()
   {
      return files == null ? 0 : files.length;
   }
   
   @Override
   public Object getItem(int position)
   {
      return files[position];
   }
   
   @Override
   public long getItemId(int position)
   {
      return position;
   }
   
   @Override
   public View getView(int position, View view, ViewGroup parent)
   {
      ViewHolder holder;
      // Row views are reused, so holder.position is rewritten on every bind and click handlers
      // reach the file now shown.
      if(view == null)
      {
         view = inflater.inflate(R.layout.row_library_expandable, null);
         holder = new ViewHolder();
         holder.title = (TextView)view.findViewById(R.id.text);
         holder.arrow = (ImageView)view.findViewById(R.id.arrow);
         holder.title.setOnClickListener(this);
         holder.arrow.setOnClickListener(this);
         view.setTag(holder);
      }
      else
      {
         holder = (ViewHolder)view.getTag();
      }
      
      File file = files[position];
      boolean dir = file.isDirectory();
      holder.position = position;
      holder.title.setText(file.getName());
      holder.arrow.setVisibility(dir ? View.VISIBLE : View.GONE);
      holder.title.setCompoundDrawablesWithIntrinsicBounds(dir ? folderIcon : null, null, null, null);
      
      return view;
   }
   
   @Override
   public void setFilter(String filter)
   {
      // The new filter applies on the next loadFiles, not to the list already shown.
      if(filter == null)
      {
         filterWords = null;
      }
      else
      {
         filterWords = whitespacePattern.split(filter.toLowerCase());
      }
   }
   
   public void setLocation(LibraryLocation location)
   {
      if(observer != null)
         observer.stopWatching();
      observer = null;
      this.location = location;
   }
   
   @Override
   public LibraryLocation getLocation()
   {
      return location;
   }
   
   /**
    * Drops the first character, the leading separator, and splits the rest: "/sdcard/Music" gives
    * ["sdcard", "Music"].
    */
   public static LibraryLocation locationFromFile(File file)
   {
      // 5 is the file media type
      return new LibraryLocation(5,
         separatorPattern.split(file.getPath().substring(1)),
         file);
   }
   
   @Override
   public LibraryLocation locationAt(long id)
   {
      // id is the row position, as getItemId and buildItemIntent report it.
      return locationFromFile(files[(int)id]);
   }
   
   @Override
   public int getMediaType()
   {
      return 5;
   }
   
   /**
    * view must be the row root carrying the ViewHolder tag. The canonical path resolves links; if
    * that fails, the absolute path is used.
    */
   @Override
   public Intent buildItemIntent(View view)
   {
      ViewHolder viewHolder = (ViewHolder)view.getTag();
      File file = files[viewHolder.position];
      String filepath;
      try
      {
         filepath = file.getCanonicalPath();
      }
      catch(IOException e)
      {
         filepath = file.getAbsolutePath();
      }
      
      Intent intent = new Intent();
      intent.putExtra("type", 5);
      intent.putExtra("id", (long)viewHolder.position);
      intent.putExtra("title", viewHolder.title.getText().toString());
      intent.putExtra("expandable", file.isDirectory());
      intent.putExtra("file", filepath);
      return intent;
   }
   
   @Override
   public void onClick(View view)
   {
      // The parent of the clicked title or arrow must be the row root holding the tag; the arrow
      // expands the item and the title opens it.
      Intent intent = buildItemIntent((View)view.getParent());
      if(view.getId() == R.id.arrow)
         activity.onItemExpanded(intent);
      else
         activity.onItemClicked(intent);
   }
   
   final SeltaLinMp3OfflineActivity activity;
   private LibraryLocation location;
   
   private static class ViewHolder
   {
      public TextView title;
      public ImageView arrow;
      public int position;
   }
   
   private class FolderObserver extends FileObserver
   {
      public FolderObserver(String path)
      {
         // Only creation, deletion and moves inside the directory trigger a reload; onEvent runs
         // on FileObserver's own thread.
         super(path, CREATE | DELETE | MOVED_FROM | MOVED_TO);
         startWatching();
      }
      
      @Override
      public void onEvent(int event, String pathSrc)
      {
         activity.adapterLoader.reload(FileBrowserAdapter.this);
      }
   }
}
