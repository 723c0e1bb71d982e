/*
 * Tests how XmlService and RepositoryService read content files from the app's external files
 * folder and cache folder. One test expands include attributes into the included files' XML. The
 * other reads the in-app product list from a plist, splits out item ids and prices, and checks the
 * store-id map that Google billing builds from those ids.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XmlServiceTest extends AppTestBase {

	@Test
	public void includesExpandInPlaceFromRepositoryFiles() throws Exception {
		// The repository looks in both this folder and the cache folder, so the three files are
		// spread over the two to prove both are searched.
		File content = get(ApplicationService.class).getExternalFilesDir();
		write(new File(content, "book/page.xml"), "<page>\n<ttText include=\"book/text.xml\" />\n<ttImage include=\"book/missing.xml\"/></page>");
		write(new File(get(ApplicationService.class).getCacheDir(), "book/text.xml"), "<text>Once upon a time<ttNote include=\"book/note.xml\"/></text>");
		write(new File(content, "book/note.xml"), "<note/>");
		XmlService xml = get(XmlService.class);

		// Each include element is replaced by the included file's whole XML, nested includes too.
		// The ttImage element, whose file exists nowhere, is dropped. The newline after ttText
		// stays.
		assertEquals("<page>\n<text>Once upon a time<note/></text>\n</page>", xml.generateEffectiveXml("book/page.xml"));
		// A name written to neither folder still resolves, here to a config whose JSON contains an
		// adNetwork key.
		assertTrue(xml.generateEffectiveXml("config.json").contains("\"adNetwork\""));
		// A file found nowhere gives null rather than an empty document.
		assertNull(xml.generateEffectiveXml("book/none.xml"));
	}

	@Test
	public void pricesAndIdsComeFromTheProductList() throws Exception {
		File plist = write(new File(get(ApplicationService.class).getExternalFilesDir(), "MKStoreKitConfigs.plist"), PLIST);
		// The plist is found by name through the repository, then read as text.
		String text = XmlService.getStringFromPlist(get(RepositoryService.class).resolveFilename("MKStoreKitConfigs.plist"));

		// Reading removes the line breaks and keeps the rest unchanged.
		assertEquals(PLIST.replace("\n", ""), text);
		// A path that already names an existing file comes back unchanged.
		assertEquals(plist.getPath(), get(RepositoryService.class).lookForFile(plist.getPath()));
		// Each id is the part of a product string after the last dot and before the underscore, so
		// com.privotec.pussinboots.fullversion_id gives fullversion.
		assertEquals(Arrays.asList("fullversion", "removeads"), XmlService.getInAppItemsIDs(text));
		// In a single prices element, the prices are split on whitespace.
		assertEquals(Arrays.asList("$2.99", "$0.99", "$1.49"), XmlService.getInAppItemsPrices("<prices>$2.99 $0.99 $1.49</prices>"));
		// With price elements, only the first word of the first element is listed. The words after
		// it and the second element's $0.99 are dropped.
		assertEquals(Arrays.asList("$2.99"), XmlService.getInAppItemsPrices("<price>$2.99 for the whole book</price><price>$0.99</price>"));

		// One product: the remove-ads item is added, and each store id is the package name, "_" and the item.
		write(plist, PLIST.replace("\t\t<string>com.privotec.pussinboots.removeads_id</string>\n", "").replace("fullversion_id", "storybook_full"));
		assertEquals(Arrays.asList("storybook"), XmlService.getInAppItemsIDs(XmlService.getStringFromPlist(plist.getPath())));
		get(GoogleInAppPurchaseService.class).init(null);
		Map<String, String> storeIds = new HashMap<String, String>();
		// The full-version constant maps to the single listed item, storybook, not to the name
		// fullversion.
		storeIds.put("com.privotec.pussinboots_storybook", InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION);
		storeIds.put("com.privotec.pussinboots_removeads", InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS);
		// The map is private and static, so it is read by field name.
		assertEquals(storeIds, getStatic(InAppPurchaseServiceBase.class, "mStoreToUserDataBidiMap"));
	}
}
