/*
 * Drives the HPM documents pages through TestPlatform's multipart, get and download helpers. One
 * test adds a document with a file, edits its name and description, filters the list, downloads
 * the exact bytes back and deletes it. Others check that a name already used by a live document is
 * refused, both when adding and when renaming, that a document without a file is refused, and that
 * a user without the rights gets 403. idOf searches only documents not marked deleted, so a
 * deleted document with the same name is ignored.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.bp_hpm.model.HPMDocument;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HPMDocumentsControllerTest {

	// the JSON error the form shows
	static final String EXISTS = "\"message\":\"A document of this name already exists\"";

	static Long idOf(String name) {
		// Returns the id of the first not-deleted document with exactly this name; if there is
		// none, get(0) on the empty result fails.
		return bean(CommonRepository.class).all(HPMDocument.class,
				new Filter().where(Condition.equal("name", name), Condition.equal("deleted", false))).get(0).getId();
	}

	static HttpResponse<String> add(String user, String name, Object file) throws Exception {
		// A null file posts the form with no file part, which is how the missing-file case is
		// sent; the empty "save" field is sent either way.
		return file == null ? multipart(user, "/bp_hpm/documents/add.ajax", "save", "", "name", name)
				: multipart(user, "/bp_hpm/documents/add.ajax", "save", "", "name", name, "file", file);
	}

	@Test
	void administratorAddsEditsDownloadsAndDeletesADocument() throws Exception {
		// The bytes include 0 and 255, so the download comparison would catch any text conversion
		// of the content.
		byte[] bytes = {1, 2, 0, (byte) 255, 'x'};
		HttpResponse<String> saved = add("admin", "Docs test manual", bytes);
		assertEquals(200, saved.statusCode());
		assertTrue(saved.body().contains("\"redirect\":\"/bp_hpm/documents\""), saved.body());
		Long id = idOf("Docs test manual");
		// The edit goes to the document's own .ajax address, and the new name is what the "manual
		// 2" filter matches next.
		assertEquals(200, multipart("admin", "/bp_hpm/documents/" + id + ".ajax", "save", "", "name", "Docs test manual 2",
				"description", "Read first").statusCode());
		String list = get("admin", "/bp_hpm/documents?name=manual+2").body();
		assertTrue(list.contains("Docs test manual 2") && list.contains("Read first") && list.contains("/bp_hpm/documents/" + id + "/download"), list);
		assertArrayEquals(bytes, download("admin", "/bp_hpm/documents/" + id + "/download").body());

		// Deleting redirects with 302, and the document then drops out of the filtered list.
		assertEquals(302, get("admin", "/bp_hpm/documents/" + id + "/delete").statusCode());
		assertFalse(get("admin", "/bp_hpm/documents?name=manual+2").body().contains("Docs test manual 2"));
	}

	@Test
	void onlyAnUnusedNameIsAccepted() throws Exception {
		assertEquals(200, add("admin", "Docs test handbook", new byte[]{1}).statusCode());
		// A second add with the same name gets 400 and the EXISTS message in the JSON body.
		HttpResponse<String> twice = add("admin", "Docs test handbook", new byte[]{2});
		assertEquals(400, twice.statusCode());
		assertTrue(twice.body().contains(EXISTS), twice.body());
		// part of an existing name, and the name of a deleted document, are free (gaps B15)
		assertEquals(200, add("admin", "Docs test hand", new byte[]{3}).statusCode());
		get("admin", "/bp_hpm/documents/" + idOf("Docs test hand") + "/delete");
		// The deleted document's name can be taken again, but renaming that document to the live
		// "Docs test handbook" is refused with the same message as a duplicate add.
		assertEquals(200, add("admin", "Docs test hand", new byte[]{4}).statusCode());
		HttpResponse<String> renamed = multipart("admin", "/bp_hpm/documents/" + idOf("Docs test hand") + ".ajax", "save", "", "name", "Docs test handbook");
		assertTrue(renamed.statusCode() == 400 && renamed.body().contains(EXISTS), renamed.body());
	}

	@Test
	void documentWithoutFileIsRefused() throws Exception {
		HttpResponse<String> refused = add("admin", "Docs test no file", null);
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("\"message\":\"Choose a file for the document\""), refused.body());
	}

	@Test
	void userWithoutTheRightsIsRefused() throws Exception {
		assertEquals(403, get("anna", "/bp_hpm/documents").statusCode());
		assertEquals(403, add("anna", "Docs test anna", new byte[]{1}).statusCode());
	}
}
