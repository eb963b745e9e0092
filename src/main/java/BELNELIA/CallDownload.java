/*
 * Runs one download session for a fixed year, month and two file names. The target folder and page
 * address come from system properties. The process exits with status 1 if navigate finally fails.
 */
package BELNELIA;

public class CallDownload {

	public static void main(String[] args) {

		int excount = 0;
		String year="2015";
		String month="09";
		String[] filename={"DA-MCP-201509300100.csv","DA-MCP-201509290100.csv"};
		String directory=System.getProperty("directory", "F:\\testing\\test1\\");
		String url=System.getProperty("url", "https://marketplace.spp.org/web/guest/mcp");

		try
		{	
			SppDAFilesAuto.navigate(year,month,filename, directory, url, excount);

		}
		catch(Exception e){

			System.out.println(e.getMessage());
			System.exit(1);

		}

	}

}
