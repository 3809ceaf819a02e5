/*
 * Runs the FutebolPortugal activity under Robolectric against a local HTTP server made for each
 * test, which serves files from a temporary folder. The JVM-wide HTTP proxy settings route the
 * app's requests to that server. Each test writes feeds and images under the folder path that
 * their URLs map to. It then starts the activity, waits for the toast a load posts, and checks
 * rows, dialogs, intents, preferences or images. start fills the controller and activity fields
 * that row and rows read.
 */
package futebol.portugal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import newssites.NewsSites;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FutebolPortugalTest {

	/**
	 * The two feed URLs the tests write to; a feed left unwritten is answered with 404.
	 */
	static final String OJOGO = "http://www.ojogo.pt/rss/Noticias.rss";
	static final String ABOLA = "http://www.abola.pt/rss/index.aspx";

	/**
	 * Each test gets a fresh folder, so no feed or image carries over between tests.
	 */
	@Rule public TemporaryFolder sites = new TemporaryFolder();
	HttpServer server;
	ActivityController<FutebolPortugal> controller;
	FutebolPortugal activity;

	@Before public void setUp() throws Exception {
		// A new server per test; the proxy properties are repointed at its port.
		server = serve(sites.getRoot());
	}

	@After public void tearDown() {
		server.stop(0);
	}

	// Points the app's http at the news sites' stand-in serving folder
	static HttpServer serve(File folder) throws Exception {
		HttpServer server = NewsSites.serve(folder);
		// These are system properties, so every later http request in the JVM that isn't excluded
		// from proxying goes to this server, which picks the file by the request's host and path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	// Runs what starts a load, then waits for its thread and the toast it posts
	static String load(Runnable action) throws Exception {
		// Taken before the action, so the loop waits for a new toast and not one from an earlier
		// load.
		int toasts = ShadowToast.shownToastCount();
		action.run();
		// Up to 1000 rounds of 10 ms, about 10 seconds. Idling the main looper runs what the load
		// thread posted, including the toast. On timeout it returns the last toast shown, which
		// may be an older one.
		for( int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts; i++ ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	// Opens the app as a phone does, in touch mode unless keys move through it
	static ActivityController<FutebolPortugal> open(boolean touch) throws Exception {
		((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry").getMethod("getInstrumentation").invoke(null)).setInTouchMode(touch);
		// Only builds the controller. Callers run setup inside load so the first read's toast is
		// awaited.
		return Robolectric.buildActivity(FutebolPortugal.class);
	}

	String start(boolean touch) throws Exception {
		controller = open(touch);
		// setup creates, starts and resumes the activity, which begins the first read.
		String toast = load(() -> controller.setup());
		activity = controller.get();
		return toast;
	}

	File file(String url) throws Exception {
		URL u = new URL(url);
		File file = new File(sites.getRoot(), u.getHost() + u.getPath());
		file.getParentFile().mkdirs();
		return file;
	}

	void feed(String url, String channel, String image, String... items) throws Exception {
		// A minimal RSS 2.0 channel. Its title becomes each item's source, and a null image leaves
		// out the image element.
		Files.writeString(file(url).toPath(), "<rss version=\"2.0\"><channel><title>" + channel + "</title>"
			+ (image == null ? "" : "<image><url>" + image + "</url></image>") + String.join("", items) + "</channel></rss>");
	}

	static String item(String title, String link, String description, String date) {
		// The description goes in CDATA so HTML such as img tags arrives as text, not as XML
		// elements.
		return "<item><title>" + title + "</title><link>" + link + "</link><description><![CDATA[" + description
			+ "]]></description><pubDate>" + date + "</pubDate></item>";
	}

	static String item(String title, int minute) {
		// The minute becomes the time of day, so a later minute means newer news; minute 125 gives
		// 02:05:00 UTC. Title doubles as description and link tail.
		return item(title, "http://news/" + title, title, String.format("Thu, 01 Jan 1970 %02d:%02d:00 +0000", minute / 60, minute % 60));
	}

	static String[] items(String name, int count) {
		String[] items = new String[count];
		for( int i = 0; i < count; i++ )
			items[i] = item(name + i, i);
		return items;
	}

	void png(String url, int size) throws Exception {
		// An all-black square; tests tell which image was shown by its width.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file(url));
	}

	Message row(int position) {
		return (Message) activity.getListAdapter().getItem(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	int rows() {
		return activity.getListAdapter().getCount();
	}

	// Clicks row i of the latest dialog's list, as a finger would
	static AlertDialog click(int i) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Measuring and laying out gives the dialog list child views, which performItemClick
		// needs; 480 by 800 is just a screen size.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		shadowOf(list).performItemClick(i);
		return dialog;
	}

	// Draws a row's image once its thread has fetched it
	static Drawable image(View row) throws Exception {
		cImageView image = row.findViewById(R.id.mimage);
		image.layout(0, 0, 50, 50);
		// Draws the view on a fresh 50 by 50 bitmap every 10 ms until it has a drawable, for at
		// most 1000 tries. It returns null if none appears.
		for( int i = 0; i < 1000 && image.getDrawable() == null; i++ ) {
			Thread.sleep(10);
			image.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
		}
		return image.getDrawable();
	}

	@Test public void startListsNewsNewestFirst() throws Exception {
		// Minutes 1 and 3 in one feed and 2 in the other make the list c, b, a only if both feeds
		// are merged and sorted by date.
		feed(OJOGO, "O Jogo", null, item("a", 1), item("c", 3));
		feed(ABOLA, "A Bola", null, item("b", 2));
		assertEquals("3 notícias carregadas.", start(true));
		// The progress dialog shown during the read must be gone once it ends.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals("c", row(0).getTitle());
		assertEquals("b", row(1).getTitle());
		assertEquals("a", row(2).getTitle());
	}

	@Test public void startWithoutNews() throws Exception {
		// No feed files exist, so both requests get 404, and the read still reports zero news.
		assertEquals("0 notícias carregadas.", start(true));
		assertEquals(0, rows());
		// an item with no date can't be sorted: the reading fails as a whole
		feed(OJOGO, "O Jogo", null, item("a", 1), "<item><title>b</title><link>http://news/b</link></item>");
		assertEquals("Não foi possivel ler as notícias.", start(true));
	}

	@Test public void feedReadingSkipsWhatCantBeRead() throws Exception {
		// One item's date text doesn't parse and another's link isn't a URL. Both are dropped
		// while the good items stay, so 2 are loaded.
		feed(OJOGO, "O Jogo", "http://www.ojogo.pt/logo.png", item("a", 1),
			item("bad date", "http://news/x", "x", "ontem"), item("bad link", "no link", "x", "Thu, 01 Jan 1970 00:05:00 +0000"));
		png("http://www.ojogo.pt/logo.png", 40);
		feed(ABOLA, "A Bola", null, item("b", 2));
		assertEquals("2 notícias carregadas.", start(true));
		// The ABOLA item at minute 2 is newer than a at minute 1. The feed image URL is stored per
		// feed and is "" when the feed has no image element.
		assertEquals("A Bola", row(0).getSource());
		assertEquals("", row(0).getFeedImageURL());
		assertEquals("O Jogo", row(1).getSource());
		assertEquals("http://www.ojogo.pt/logo.png", row(1).getFeedImageURL());
		assertEquals("http://news/a", row(1).getLink().toString());
	}

	@Test public void rowShowsNewsAndImage() throws Exception {
		// The info text is formatted in the default zone, so UTC fixes the expected time.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		feed(OJOGO, "O Jogo", "http://www.ojogo.pt/logo.png",
			item("com imagem", "http://news/1", "<img src=\"http://www.ojogo.pt/foto.png\"/> <b>Golo</b> no fim", "Thu, 01 Jan 1970 00:03:00 +0000"),
			item("sem imagem", 2));
		png("http://www.ojogo.pt/logo.png", 50);
		png("http://www.ojogo.pt/foto.png", 40);
		feed(ABOLA, "A Bola", "http://www.abola.pt/nada.png", item("sem nada", 1));
		start(true);
		ListView list = activity.getListView();
		View row = list.getChildAt(0);
		assertEquals("com imagem", text(row, R.id.title));
		assertEquals("01/01/1970 00:03", text(row, R.id.info));
		assertEquals("O Jogo", text(row, R.id.source));
		assertEquals("Golo no fim", text(row, R.id.description));
		// Row 0 (minute 3) shows its own 40-pixel picture, and row 1 falls back to its feed's
		// 50-pixel logo. Row 2's feed logo file was never written, so it ends with the soccer
		// resource.
		Drawable foto = image(row);
		assertEquals(40, foto.getIntrinsicWidth());
		assertEquals(50, image(list.getChildAt(1)).getIntrinsicWidth());
		assertEquals(R.drawable.soccer, shadowOf(image(list.getChildAt(2))).getCreatedFromResId());
		// a loaded image is kept and shown again at once
		assertSame(foto, ((cImageView) activity.getListAdapter().getView(0, null, list).findViewById(R.id.mimage)).getDrawable());
		// a view given new urls drops its image, and an older download still running loses to the newer
		cImageView view = row.findViewById(R.id.mimage);
		// An array, so the lambda can change the count.
		int[] loads = {0};
		view.setOnImageLoadedListener((v, url, d) -> loads[0]++);
		// Backlog 1 on loopback. The socket accepts the download but answers only later, which
		// keeps it pending.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		view.setImageURLs(new String[] { "http://127.0.0.1:" + slow.getLocalPort() + "/lento.png" });
		// Setting new URLs clears the old image at once, before any download ends.
		assertNull(view.getDrawable());
		// Makes accept fail after 10 seconds instead of hanging the test.
		slow.setSoTimeout(10000);
		try (Socket old = slow.accept()) {
			// Newer URLs are set while the old download is still open and load the 50-pixel logo.
			view.setImageURLs(new String[] { "http://www.ojogo.pt/logo.png" });
			assertEquals(50, image(row).getIntrinsicWidth());
			// Only now does the old request get the 40-pixel picture. After 300 ms and a draw, the
			// view must still show 50 pixels.
			old.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
			old.getOutputStream().write(Files.readAllBytes(file("http://www.ojogo.pt/foto.png").toPath()));
		}
		Thread.sleep(300);
		view.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
		assertEquals(50, view.getDrawable().getIntrinsicWidth());
		// the listener hears of each load once, however often the view is drawn
		assertEquals(1, loads[0]);
	}

	@Test public void tapOpensLink() throws Exception {
		feed(OJOGO, "O Jogo", null, item("a", 1), item("b", 2));
		start(true);
		// Row 1 is a, since b at minute 2 sorts first.
		shadowOf(activity.getListView()).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://news/a"), intent.getData());
	}

	@Test public void deleteMovesNextHiddenItemIn() throws Exception {
		// 26 items, but only 25 rows are shown by default.
		feed(OJOGO, "O Jogo", null, items("n", 26));
		start(true);
		// Menu item id 0 with position 0 in the menu info acts on row 0, n25. Afterwards, n0,
		// which was hidden, becomes the 25th row.
		activity.onContextItemSelected(new RoboMenuItem(0) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(25, rows());
		assertEquals("n24", row(0).getTitle());
		assertEquals("n0", row(24).getTitle());
	}

	@Test public void numberOfNews() throws Exception {
		feed(OJOGO, "O Jogo", null, items("n", 80));
		start(true);
		assertEquals(25, rows());
		// Menu item 1 opens a single-choice dialog: entry 1 shows 50 rows and entry 3 shows all.
		shadowOf(activity).clickMenuItem(1);
		click(1);
		assertEquals(50, rows());
		shadowOf(activity).clickMenuItem(1);
		click(3);
		assertEquals(80, rows());
		// all stays all when more news come
		feed(OJOGO, "O Jogo", null, items("n", 90));
		// The old activity is stopped before a new one is built, and the new one reads the saved
		// preferences.
		controller.pause().stop();
		start(true);
		// 90 rows, not 80, so the saved choice is all, not a fixed count; the dialog still checks
		// entry 3.
		assertEquals(90, rows());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test public void refreshReadsAgain() throws Exception {
		feed(OJOGO, "O Jogo", null, item("antes", 1));
		start(true);
		feed(OJOGO, "O Jogo", null, item("depois", 1));
		// Menu item 2 reads the feeds again and posts its own toast.
		assertEquals("1 notícias carregadas.", load(() -> shadowOf(activity).clickMenuItem(2)));
		assertEquals("depois", row(0).getTitle());
	}

	@Test public void sourcesDialog() throws Exception {
		feed(OJOGO, "O Jogo", null, item("a", 1));
		feed(ABOLA, "A Bola", null, item("b", 2));
		start(true);
		shadowOf(activity).clickMenuItem(3);
		// Clicking entry 0 and pressing Ok leaves only the ABOLA feed's news.
		AlertDialog dialog = click(0);
		load(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals(1, rows());
		assertEquals("A Bola", row(0).getSource());
		// Ok with no change reads nothing
		shadowOf(activity).clickMenuItem(3);
		AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
		same.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No newer dialog appeared, so Ok without a change started no read.
		assertSame(same, ShadowDialog.getLatestDialog());
		// cancel restores the old choice
		shadowOf(activity).clickMenuItem(3);
		// Entry 2 is clicked and then cancelled, so the refresh still shows only b.
		click(2).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		load(() -> shadowOf(activity).clickMenuItem(2));
		assertEquals("b", row(0).getTitle());
	}

	@Test public void exitFinishes() throws Exception {
		start(true);
		shadowOf(activity).clickMenuItem(4);
		assertTrue(activity.isFinishing());
	}

	@Test public void preferencesRestored() throws Exception {
		// The OJOGO item at minute 99 would be newest, so its absence after the restart shows the
		// source choice was saved. Fifty rows topped by b59 show the count choice was saved too.
		feed(OJOGO, "O Jogo", null, item("a", 99));
		feed(ABOLA, "A Bola", null, items("b", 60));
		start(true);
		shadowOf(activity).clickMenuItem(1);
		click(1);
		shadowOf(activity).clickMenuItem(3);
		AlertDialog dialog = click(0);
		load(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		controller.pause().stop();
		start(true);
		assertEquals(50, rows());
		assertEquals("b59", row(0).getTitle());
	}

	@Test public void rotationKeepsNewsAndBanner() throws Exception {
		feed(OJOGO, "O Jogo", null, item("a", 1), item("b", 2));
		start(true);
		// Kept so the banner view from before the rotation can be compared with the one after.
		View banner = activity.adview_banner;
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity is recreated. The list keeps both news, and adview_banner is a new view
		// taken from the new layout.
		controller.configurationChange(landscape);
		assertEquals(2, activity.getListView().getAdapter().getCount());
		assertNotSame(banner, activity.adview_banner);
		assertSame(activity.findViewById(R.id.advertising_banner_view), activity.adview_banner);
	}

	@Test public void keysHighlightSelectedRow() throws Exception {
		feed(OJOGO, "O Jogo", null, item("a", 1), item("b", 2));
		// Not in touch mode, so D-pad keys move the list selection.
		start(false);
		ListView list = activity.getListView();
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		shadowOf(Looper.getMainLooper()).idle();
		// After one D-pad down, row 1 is selected and drawn grey (226), while row 0 stays white.
		assertEquals(Color.rgb(255, 255, 255), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.rgb(226, 226, 226), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		// a touch leaves nothing selected
		list.onTouchModeChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.rgb(255, 255, 255), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
	}
}
