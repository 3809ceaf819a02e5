/*
 * Shows a list screen of football news merged from up to eight RSS feeds, with an ad banner.
 * onCreate restores the saved item cap and feed selection, then load shows a progress dialog and
 * runs the activity itself on a worker thread. There loadFeeds parses the selected feeds into
 * messages and caps them into displayMessages. The result is posted back through the Handler to
 * bind the list and report a count. The options menu changes the cap, reloads, picks feeds or
 * exits. The context menu deletes a row, and the preferences are written in onStop.
 */
package futebol.portugal;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

public class FutebolPortugal extends ListActivity implements Runnable {

	private FeedParser parser;
	private List<Message> messages;
	private List<Message> displayMessages;

	private ProgressDialog pd;

	MobclixIABRectangleMAdView adview;
	MobclixMMABannerXLAdView adview_banner;

	private Handler handler;

	/**
	 * Cap on rows shown: 25, 50, 75 or Integer.MAX_VALUE for "all".
	 */
	private int totalMessages = 25;
	/**
	 * Set by the worker thread and read in the posted Runnable to choose between binding the list
	 * and showing a failure toast.
	 */
	private boolean loaded = false;

	/**
	 * Sizes both selection arrays; index i refers to the same feed in selectedFeeds, the dialog's
	 * name list and the URL list in loadFeeds.
	 */
	private int numberFeeds = 8;
	private int selectedOption;
	private boolean[] selectedFeeds = new boolean[numberFeeds];
	/**
	 * Snapshot taken when the sources dialog opens, used to undo on cancel and to detect a change
	 * on Ok.
	 */
	private boolean[] oldSelectedFeeds = new boolean[numberFeeds];

	public static final String PREFS_NAME = "FPPrefsFile";

	private View prevSelectedView;

	/**
	 * Drawable cache keyed by image URL; it lives on the activity, so it survives the new adapter
	 * that every bindList creates.
	 */
	private Map<String, Drawable> mImages = new HashMap<String, Drawable>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		registerForContextMenu(getListView());

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		totalMessages = settings.getInt("totalMessages", 25);
		// Maps the stored cap to a dialog choice: 25→0, 50→1, 75→2. Integer.MAX_VALUE gives a huge
		// value that is clamped to 3.
		selectedOption = (totalMessages / 25) - 1;

		if(selectedOption>3)
			selectedOption = 3; 

		String sSelectedFeeds = settings.getString("selectedFeeds", "");

		// savePrefs writes eight values, each followed by a comma, such as "true,false,…,true,".
		// split drops the trailing empty string, so it yields 8 parts. Any other count falls back
		// to selecting every feed.
		if( sSelectedFeeds != "" && numberFeeds == sSelectedFeeds.split(",").length ) {
			for(int i=0; i<numberFeeds; i++) {
				selectedFeeds[i] = Boolean.parseBoolean( sSelectedFeeds.split(",")[i] );
			}
		}else{
			for(int i=0; i<numberFeeds; i++) {
				selectedFeeds[i] = true;
			}
		}

		loadads();
		load();
		setEvents();
	}

	@Override
	protected void onStop() {
		super.onStop();
		savePrefs();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again, so the list listener and the ad view must be found and
		// wired again.
		setContentView(R.layout.main);
		setEvents();
		loadads();
		if( prevSelectedView != null )
			prevSelectedView.setBackgroundColor( Color.rgb(226,226,226) );
	}

	public void setEvents() {
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView parent, View v,int position, long id)
			{                    
				// The selected row is drawn light grey and the previous one white, so only one row
				// is highlighted.
				v.setBackgroundColor( Color.rgb(226,226,226) );
				if(prevSelectedView != null)
					prevSelectedView.setBackgroundColor( Color.WHITE );
				prevSelectedView = v;
			}

			public void onNothingSelected(AdapterView parent) {
				if(prevSelectedView != null)
					prevSelectedView.setBackgroundColor( Color.WHITE );
				prevSelectedView = null;
			}
		});
	}

	public void load() {

		// Indeterminate and not cancelable, so the user waits until the posted Runnable dismisses
		// it.
		pd = ProgressDialog.show(this, "Futebol Portugal", "A carregar notícias...", true, false);

		// The Handler is created here on the UI thread, so the Runnable that run posts executes
		// there and may touch views.
		handler = new Handler();
		new Thread(this).start();
	}

	public void loadads() {
		adview_banner = (MobclixMMABannerXLAdView)findViewById(R.id.advertising_banner_view);
		adview_banner.setRefreshTime(5000); 

		//Attempt to get ads from mobclix.
		try {
			adview_banner.getAd();
		} catch (AssertionFailedError e) {
			Toast.makeText(getBaseContext(), "Error: Application hasn't been started.", Toast.LENGTH_SHORT).show();
		}
	}

	public void run() {
		try
		{
			loadFeeds();
			loaded = true;
		}catch( Throwable t ) {
			loaded = false;
			Log.e( "FutebolPortugal", t.getMessage(), t );			
		}
		handler.post(new Runnable()
		{
			public void run() {
				if(loaded == true)
					bindList();
				pd.dismiss();
				Context context = getApplicationContext();
				CharSequence text;
				int duration;
				if(loaded == true)
				{
					// Counts every parsed message, not only the capped rows on screen.
					text = messages.size() + " notícias carregadas.";
					duration = Toast.LENGTH_SHORT;
				}
				else
				{
					text = "Não foi possivel ler as notícias.";
					duration = Toast.LENGTH_LONG;	
				}
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);        

		// Launch the default browser for that link
		Intent viewMessage = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(messages.get(position).getLink().toExternalForm()));
		startActivity(viewMessage);
	}

	public void exit() {
		super.onDestroy();
		finish();
	}
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {  
		super.onCreateContextMenu(menu, v, menuInfo);  
		menu.add(0, 0, 0, "Eliminar");
	}  

	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		//Get the context menuInfo to determine the list item that was clicked
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
		boolean result = false;  
		switch (item.getItemId())  
		{      
		case 0:
			// For an ArrayAdapter the row id equals its position.
			long index = info.id;
			displayMessages.remove( displayMessages.get( (int) index ) );
			// both names may refer to the same list
			if( messages != displayMessages )
				messages.remove( messages.get( (int) index ) );
			if( messages.size() > displayMessages.size() )
				displayMessages.add( messages.get( displayMessages.size() ) );
			bindList();
			result = true;
			break;  
		default:  
			result = super.onContextItemSelected(item);  
		}       
		return result;  
	}  

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Número de notícias");	
		menu.add(0, 2, 0, "Actualizar");
		menu.add(0, 3, 0, "Fontes");
		menu.add(0, 4, 0, "Sair");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case 1:
			final CharSequence[] items = {"Mostrar 25 notícias", "Mostrar 50 notícias", "Mostrar 75 notícias", "Mostrar todas"};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Número de notícias");
			builder.setSingleChoiceItems(items, selectedOption, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					selectedOption = item;

					switch(item)
					{
					case 0:
						totalMessages = 25;
						break;
					case 1:
						totalMessages = 50;
						break;
					case 2:
						totalMessages = 75;
					    break;
					case 3:
						totalMessages = Integer.MAX_VALUE;
						break;
					}

					// A copy rather than subList is required because bindList casts
					// displayMessages to ArrayList, and a sublist view is not one.
					if( messages.size() <= totalMessages ) {
						displayMessages = messages;
					}else{
						displayMessages = new ArrayList<Message>(messages.subList(0, totalMessages));
					}
					bindList();

					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();

			alert.show();
			break;
		case 2:
			loaded = false;
			load();
			break;
		case 3:	
			// Taken before the dialog opens, because the checkbox listener writes straight into
			// selectedFeeds.
			oldSelectedFeeds = selectedFeeds.clone();

			final CharSequence[] Feeds = {"O Jogo", "Record", "A Bola", "MaisFutebol", "Sapo Desporto", "DN Desporto", "JN Desporto", "CM Desporto"};

			AlertDialog.Builder feedsSelector = new AlertDialog.Builder(this);
			feedsSelector.setTitle("Fontes");
			feedsSelector	
			.setMultiChoiceItems(Feeds, selectedFeeds, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selectedFeeds[which] = isChecked;
				}
			}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The feeds are reloaded only when at least one checkbox differs from the
					// snapshot. bindList then rebinds the current list while the new load runs.
					if( !compareSelectedFeeds() ) {
						loaded = false;
						load();	
						bindList();
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					selectedFeeds = oldSelectedFeeds.clone();
				}
			});
			final AlertDialog dialog = feedsSelector.create();

			dialog.show();
		break;
		case 4:
			exit();
		break;
		default:
			result = false;
		}
		return result;
	}

	private void savePrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String sSelectedFeeds = "";
		for(int i=0; i<numberFeeds; i++) {
			// Each value is followed by a comma, which the split in onCreate tolerates.
			sSelectedFeeds += selectedFeeds[i] + ",";
		}

		editor.putString("selectedFeeds", sSelectedFeeds);
		editor.putInt("totalMessages", totalMessages);

		// commit writes synchronously, so the values are on disk when onStop returns.
		editor.commit();
	}

	private boolean compareSelectedFeeds() {
		for(int i=0; i<numberFeeds; i++) {
			if (selectedFeeds[i] != oldSelectedFeeds[i]) {
				return false;
			}
		}
		return true;
	}

	private void loadFeeds(){
		List<String> urls = new ArrayList<String>();

		urls.add("http://www.ojogo.pt/rss/Noticias.rss");
		urls.add("http://www.record.xl.pt/rss.aspx");
		urls.add("http://www.abola.pt/rss/index.aspx");
		urls.add("http://feeds.feedburner.com/iol/maisfutebol");
		urls.add("http://services.sapo.pt/RSS/Feed/noticias/homepage_desporto");
		urls.add("http://feeds.dn.pt/DN-Desporto");
		urls.add("http://feeds.jn.pt/JN-Desporto");	
		urls.add("http://www.correiomanha.pt/rss/rss.asp?idCanal=12");

		// Removing from the highest index down keeps the lower indices valid. If no feed is
		// selected, the list is empty and parse returns an empty list.
		for(int i=numberFeeds-1; i>=0; i--) {
			if( !selectedFeeds[i] )
				urls.remove(i);
		}

		parser = new FeedParser(urls);
		messages = parser.parse();
		if( messages.size() <= totalMessages ) {
			displayMessages = messages;
		}else{
			displayMessages = new ArrayList<Message>(messages.subList(0, totalMessages));
		}
	}

	private void bindList() {
		// The cast holds because parse returns an ArrayList and the capped path builds one.
		MessageAdapter adapter = new MessageAdapter( getApplicationContext(),R.layout.item, (ArrayList<Message>)displayMessages);
		setListAdapter(adapter);
	}

	private class MessageAdapter extends ArrayAdapter<Message> {

		private ArrayList<Message> items;

		public MessageAdapter(Context context, int textViewResourceId, ArrayList<Message> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		//OnView, we'll assume no views exist. We're creating a view from inflater instead of recycling
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.item, null);
			final Message msg = items.get(position);

			if (msg != null) {            
				TextView title = (TextView) v.findViewById(R.id.title);
				TextView info = (TextView) v.findViewById(R.id.info);

				TextView source = (TextView) v.findViewById(R.id.source);
				TextView description = (TextView) v.findViewById(R.id.description);

				cImageView image = (cImageView) v.findViewById(R.id.mimage);

				if (title != null) {
					title.setText(msg.getTitle());
				}
				if (info != null) {
					info.setText(msg.getFormatedDate());
				}
				if (description != null) {
					description.setText(msg.getDescription());
				}
				if (source != null) {
					source.setText(msg.getSource());
				}
				// A URL is resolved from the cache, with the item's own image tried before the
				// feed image. On a miss, the uid records the position so the error listener can
				// find the message again.
				if( image != null && (msg.getImageURL() != "" || msg.getFeedImageURL() != "")) {
					if( mImages.containsKey( msg.getImageURL() )){
						image.setImageDrawable( mImages.get( msg.getImageURL() ) );
					}else if( mImages.containsKey( msg.getFeedImageURL() )){
						image.setImageDrawable( mImages.get( msg.getFeedImageURL() ) );
					}else{
						image.setUid(position);
						image.setImageURLs( new String[] { msg.getImageURL(), msg.getFeedImageURL() } );

						image.setOnImageLoadedListener( new cImageView.OnImageLoadedListener() {
							public void onImageLoaded(cImageView image, String url, Drawable drawable) {
								// Each loaded drawable is cached under the URL it came from, so
								// later rows that use it skip loading.
								mImages.put( url, drawable );
							}
						});

						image.setOnImageErrorListener( new cImageView.OnImageErrorListener() {
							public void onImageError(cImageView cimage, String imageUrl) {
								Message msgE = items.get( cimage.getUid() );
								
								// The failing URL is matched by reference against the message's
								// two URLs and blanked. The message is then stored back at its
								// position, so later getView calls stop asking for it.
								if( msgE.getImageURL() == imageUrl)
									msgE.setImageURL( "" );
								else if( msgE.getFeedImageURL() == imageUrl)
									msgE.setFeedImageURL( "" );
								items.set( cimage.getUid(), msgE );
							}
						});
					}
				}
			}
			return v;
		}
	}


}
