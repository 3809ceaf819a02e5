package futebol.portugal;

import static futebol.portugal.FutebolPortugalTest.*;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start: opens the app as a phone would, on the sample news that the news sites'
// stand-in serves from stubs/newssites, and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class FutebolPortugalStart {

	@Test public void start() throws Exception {
		// Besides serving the sample folder, this points the JVM's http proxy at it for the whole
		// run.
		HttpServer server = serve(new File("stubs/newssites"));
		ActivityController<FutebolPortugal> controller = open(true);
		String toast = load(() -> controller.setup());
		System.out.println(toast);
		ListView list = controller.get().getListView();
		for( int i = 0; i < list.getCount(); i++ ) {
			// A null convertView builds every row fresh, so rows beyond the screen are printed
			// too.
			View row = list.getAdapter().getView(i, null, list);
			// Waits up to about 10 s for each row's image thread.
			Drawable image = image(row);
			System.out.println(text(row, R.id.title) + " | " + text(row, R.id.info) + " | " + text(row, R.id.source) + " | " + text(row, R.id.description) + " | imagem " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
		}
		// The server stops ahead of the check, so a wrong count still shuts it down.
		server.stop(0);
		assertEquals("5 notícias carregadas.", toast);
	}
}
