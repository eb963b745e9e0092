/*
 * Drives a Firefox browser through a web page to save CSV files into a local folder. Both public
 * methods follow the same path: build a profile that saves listed MIME types to the directory,
 * open the url, click the year and then the month (waiting out the loading indicator after each),
 * then click each requested file name and poll the disk until it appears. navigate makes one pass
 * over the names and treats a popup as failure; navigateInc makes three passes, scrolling the
 * table between them. Any exception quits the browser and reruns the method with excount raised,
 * up to a limit.
 */
package BELNELIA;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class SppDAFilesAuto {

	/**
	 * Starting from excount 0, attempts run with 0, 1, 2 and 3, so at most four browsers are
	 * opened before the final exception is thrown.
	 */
	public static void navigateInc(String year, String month,
			String[] filename, String directory, String url, int excount) throws Exception {

		FirefoxProfile profile = new FirefoxProfile();
		// These MIME types are saved straight to disk without Firefox's download dialog, which
		// would otherwise stop the unattended click from producing a file.
		profile.setPreference( 
				"browser.helperApps.neverAsk.saveToDisk", 
				"text/comma-separated-values, text/csv, application/csv, application/excel, application/vnd.ms-excel, application/vnd.msexcel, text/anytext,application/octet-stream");

		// folderList 2 makes Firefox use browser.download.dir. directory is later joined to file
		// names by plain concatenation, so it needs a trailing separator, as the default in
		// CallDownload has.
		profile.setPreference("browser.download.folderList", 2);
		profile.setPreference( "browser.download.dir",directory);
		
		WebDriver driver = new FirefoxDriver(profile); 

		try
		{
			System.out.println("waiting for page load");
			// The implicit wait is 20 seconds before the page is opened and 10 right after. Later
			// findElement calls wait up to 10 seconds, and findElements may wait as long before
			// returning an empty list.
			driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS); 
			driver.get(url);
			driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS); 
			WebDriverWait wait = new WebDriverWait(driver, 10);

			// Matches elements whose whole text equals the year. If none is visible within 10
			// seconds, WebDriverWait throws and the catch block retries.
			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='"+year+"']")));

			if (driver.findElements(By.xpath("//*[text()='"+year+"']")).size()!=0)
			{
				System.out.println("2015 present");

				driver.findElement(By.xpath("//*[text()='"+year+"']")).click();

			}


			// Spins while either loading-indicator div exists. The loop ends when both divs are
			// gone, or when the first div whose class starts with v-loading-indicator has display
			// none.
			while(driver.findElements(By.xpath("//div[@class='v-loading-indicator-delay']")).size()!=0 || driver.findElements(By.xpath("//div[@class='v-loading-indicator-wait']")).size()!=0){

				WebElement webelement = driver.findElement(By.cssSelector("div[class^='v-loading-indicator']"));
				String displayVal = webelement.getCssValue("display").toString().trim();

				System.out.println("loading....");
				if(displayVal.equals("none"))
				{	
					System.out.println("display=="+webelement.getCssValue("display"));
					break;	 
				}


			}
			// Targets the text "//" plus the year, for example "//2015", which is a different
			// element from the year clicked above.
			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='//"+year+"']")));

			System.out.println("//2015 present");

			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='"+month+"']")));

			if (driver.findElements(By.xpath("//*[text()='"+month+"']")).size()!=0)
			{
				System.out.println("month present");
				driver.findElement(By.xpath("//*[text()='"+month+"']")).click();


			}

			while(driver.findElements(By.xpath("//div[@class='v-loading-indicator-delay']")).size()!=0 || driver.findElements(By.xpath("//div[@class='v-loading-indicator-wait']")).size()!=0)
			{
				WebElement webelement = driver.findElement(By.cssSelector("div[class^='v-loading-indicator']"));
				String displayVal = webelement.getCssValue("display").toString().trim();

				System.out.println("loading....");
				if(displayVal.equals("none"))
				{	
					System.out.println("display=="+webelement.getCssValue("display"));
					break;	 
				}

			}


			// Here the text must be "//" + year + "/" + month, for example "//2015/09" with the
			// values from CallDownload.
			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='//"+year+"/"+month+"']")));

			System.out.println("//2015/01 present");
			// Three passes over the table. A name that only appears after a scroll is clicked in
			// the pass that follows it.
			for(int i=0 ; i<3; i++)
			{				

				while(driver.findElements(By.xpath("//div[@class='v-loading-indicator-delay']")).size()!=0 || driver.findElements(By.xpath("//div[@class='v-loading-indicator-wait']")).size()!=0)
				{							 
					WebElement webelement = driver.findElement(By.cssSelector("div[class^='v-loading-indicator']"));
					String displayVal = webelement.getCssValue("display").toString().trim();

					System.out.println("loading....");
					if(displayVal.equals("none"))
					{	
						System.out.println("display=="+webelement.getCssValue("display"));
						break;	 
					}

				}

				for(int j=0; j<filename.length ; j++)
				{
					// Names are trimmed both for matching and for the File path. A name not on the
					// page is skipped without error in this method.
					if(driver.findElements(By.xpath("//*[text()='"+filename[j].trim()+"']")).size()!=0)
					{
						driver.findElement(By.xpath("//*[text()='"+filename[j].trim()+"']")).click();

						File f = new File(directory+filename[j].trim());

						// Waits until the file exists, checking once a second; after 30 seconds it
						// throws so the catch can retry.
						int seconds = 0;
						while(true)  // checks for the file presence
						{
							if(f.exists())
							{
								System.out.println("present");
								break;
							}
							else if(seconds++ == 30)
							{
								throw new Exception(f+" has not been downloaded");
							}
							else
							{
								Thread.sleep(1000);
							}
						}

					}


				}

				// Scrolls the v-table-body-wrapper element through JavaScript so that rows further
				// down can be matched in the next pass.
				WebElement element = driver.findElement(By.className("v-table-body-wrapper"));
				// Offsets are 1000*(i+1) pixels, so passes two and three see the rows at 1000 and 2000.
				String myscript = "arguments[0].scroll(0,"+1000*(i+1)+");";
				((JavascriptExecutor)driver).executeScript(myscript, element);

			}


			driver.quit();

		}
		catch(Exception ex){

			// Each failure quits this browser before retrying, so every attempt starts with a new
			// profile and page load.
			String message = getStackTrace(ex);
			System.out.println("ERROR COUNT IN INCREMENTAL METHOD : "+excount);
			System.out.println(message);
			driver.quit();
			
			if(excount >=3)
			{
				throw new Exception("The files has not been downloaded properly at INCREMENTAL STEP please check log");
			}
			else
			{
			  	excount++;
				// Retries; the exception from the final attempt is the one the caller receives.
				navigateInc(year, month, filename, directory, url, excount);
			}
			
		}

	}


	/**
	 * Allows one retry: with excount 0 from CallDownload, a failure reruns with 1, and a second
	 * failure throws.
	 */
	public static void navigate(String year, String month,
			String[] filename, String directory, String url, int excount) throws Exception {

		FirefoxProfile profile = new FirefoxProfile();
		profile.setPreference( 
				"browser.helperApps.neverAsk.saveToDisk", 
				"text/comma-separated-values, text/csv, application/csv, application/excel, application/vnd.ms-excel, application/vnd.msexcel, text/anytext,application/octet-stream");

		profile.setPreference("browser.download.folderList", 2);
		profile.setPreference( "browser.download.dir",directory);
		
		WebDriver driver = new FirefoxDriver(profile); 
		

		try
		{
			System.out.println("waiting for page load");
			driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS); 
			driver.get(url);
			driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS); 
			WebDriverWait wait = new WebDriverWait(driver, 10);

			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='"+year+"']")));

			if (driver.findElements(By.xpath("//*[text()='"+year+"']")).size()!=0)
			{
				System.out.println("2015 present");

				driver.findElement(By.xpath("//*[text()='"+year+"']")).click();

			}


			while(driver.findElements(By.xpath("//div[@class='v-loading-indicator-delay']")).size()!=0 || driver.findElements(By.xpath("//div[@class='v-loading-indicator-wait']")).size()!=0){

				WebElement webelement = driver.findElement(By.cssSelector("div[class^='v-loading-indicator']"));
				String displayVal = webelement.getCssValue("display").toString().trim();

				System.out.println("loading....");
				if(displayVal.equals("none"))
				{	
					System.out.println("display=="+webelement.getCssValue("display"));
					break;	 
				}


			}
			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='//"+year+"']")));

			System.out.println("//2015 present");

			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='"+month+"']")));

			if (driver.findElements(By.xpath("//*[text()='"+month+"']")).size()!=0)
			{
				System.out.println("month present");
				driver.findElement(By.xpath("//*[text()='"+month+"']")).click();


			}

			while(driver.findElements(By.xpath("//div[@class='v-loading-indicator-delay']")).size()!=0 || driver.findElements(By.xpath("//div[@class='v-loading-indicator-wait']")).size()!=0)
			{
				WebElement webelement = driver.findElement(By.cssSelector("div[class^='v-loading-indicator']"));
				String displayVal = webelement.getCssValue("display").toString().trim();

				System.out.println("loading....");
				if(displayVal.equals("none"))
				{	
					System.out.println("display=="+webelement.getCssValue("display"));
					break;	 
				}

			}


			wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//*[text()='//"+year+"/"+month+"']")));

			System.out.println("//2015/01 present");
			// Makes a single pass in array order with no scrolling, so only names already present
			// on the page can be clicked.
			for(int i=0; i<filename.length ; i++)
			{
				if(driver.findElements(By.xpath("//*[text()='"+filename[i].trim()+"']")).size()!=0)
				{
					System.out.println("file"+filename[i]);
					driver.findElement(By.xpath("//*[text()='"+filename[i].trim()+"']")).click();

					File f = new File(directory+filename[i].trim());			
					// seconds is tested before it is incremented. The values 0 to 29 each sleep
					// one second, and the check at 30 throws, about 30 seconds after the click.
					int seconds = 0;
					while(true)  	// checks for the file presence, for up to 30 seconds
					{
						if(f.exists())
						{
							System.out.println("present");
							break;
						}
						else if(seconds++ == 30)
						{
							throw new Exception(f+" has not been downloaded");
						}
						else
						{
							Thread.sleep(1000);
						}
					}
				}
				else
				{
					// When a file name is absent, a notification, popup or "click here" element is
					// treated as an interruption and throws to force a retry. Otherwise the file
					// is skipped.
					if(driver.findElements(By.xpath("//div[contains(@class, 'v-Notification')]")).size()!=0 || driver.findElements(By.xpath("//div[@class='popupContent']")).size()!=0 ||
							driver.findElements(By.xpath("//*[text()='click here']")).size()!=0 ){
						throw new Exception("Some popup arrived");
					}

				}

			}

			driver.quit();

		}
		catch(Exception ex){

			String message = getStackTrace(ex);
			System.out.println("ERROR : "+excount);
			System.out.println(message);
			driver.quit();
			
			if(excount >= 1)
			{
				throw new Exception("The files has not been downloaded properly please check log");
			}
			
			else
			{
				excount++;
				navigate(year, month, filename, directory, url, excount);
			}
		
		}

	}

	/**
	 * Captures the full trace text, including causes, by printing into an in-memory StringWriter.
	 * The PrintWriter autoflushes, so the buffer is complete when read.
	 */
	private static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

}
