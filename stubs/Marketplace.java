// Stand-in for the market portal's file browser, which can't be reached from here. It serves
// DATA_DIR (year folders holding month folders holding CSV files) as a page with the elements
// that SppDAFilesAuto looks for. Start: java stubs/Marketplace.java DATA_DIR PORT
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class Marketplace {

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body;
			if (query != null && query.startsWith("get=")) {
				// A file name was clicked: send its bytes as a download.
				File file = new File(root, query.substring(4));
				body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/csv");
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			} else {
				// The browser page with the folder in "open" open ("" for the list of years).
				String open = query != null && query.startsWith("open=") ? query.substring(5) : "";
				StringBuilder page = new StringBuilder("<html><body>"
						+ "<div class=\"v-loading-indicator-delay\" style=\"display:none\"></div>"
						+ "<div>//" + open + "</div>");
				StringBuilder files = new StringBuilder();
				String[] names = new File(root, open).list();
				Arrays.sort(names);
				for (String name : names) {
					String path = open.isEmpty() ? name : open + "/" + name;
					if (new File(root, path).isDirectory())
						page.append("<div><a href=\"?open=" + path + "\">" + name + "</a></div>");
					else
						files.append("<div><a href=\"?get=" + path + "\">" + name + "</a></div>");
				}
				// Like the portal's table, the page holds only the rows in view, five of 20 pixels: a
				// scroll of the table swaps them for the rows at its new offset.
				page.append("<div class=\"v-table-body-wrapper\" style=\"height:100px;overflow:auto\" onscroll=\"show()\">"
						+ "<div style=\"position:relative\"></div></div><template>" + files + "</template><script>"
						+ "function show() { var table = document.querySelector('.v-table-body-wrapper'), shown = table.firstChild,"
						+ " rows = document.querySelector('template').content.querySelectorAll('div');"
						+ " shown.style.height = rows.length * 20 + 'px'; shown.innerHTML = '';"
						+ " rows.forEach((row, i) => { if (i * 20 >= table.scrollTop && i * 20 < table.scrollTop + 100) {"
						+ " row = row.cloneNode(true); row.style = 'position:absolute;height:20px;top:' + i * 20 + 'px'; shown.appendChild(row); } }); }"
						+ " show();</script>");
				body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + root + " on http://localhost:" + args[1] + "/");
	}
}
