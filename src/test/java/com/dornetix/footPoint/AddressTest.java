/*
 * Drives the address screens under Robolectric against the stub server, checking both what the
 * screens show and what the server stored for the signed-in user. The helpers chain: add opens the
 * form from the list screen and sends it, edit waits for the list's rows and opens one, and
 * makeDefault marks and saves the open address. Each helper returns the activity that replaced the
 * one it was given, which is finishing, so callers reassign manager after every step. saved()
 * reads the stored addresses so each screen step can be checked against the server.
 */
package com.dornetix.footPoint;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dornetix.footPoint.host.Host;
import com.dornetix.footPoint.stub.User;
import com.dornetix.footPoint.ui.AddNewAddressActivity;
import com.dornetix.footPoint.ui.AddressActivity;
import com.dornetix.footPoint.ui.EditAddressActivity;
import com.dornetix.footPoint.ui.MainActivity;
import com.dornetix.footPoint.ui.ManagerAddressActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dornetix.footPoint.ProfileTest.open;
import static com.dornetix.footPoint.ProfileTest.text;
import static com.dornetix.footPoint.ProfileTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The saved addresses, from the profile's address row and the drawer. */
public class AddressTest extends AppSession {

    /**
     * The read is done while holding the server object's monitor, so it cannot interleave with any
     * code that holds the same lock.
     */
    private List<User.Address> saved() {
        synchronized (server) {
            return server.user("100001").addresses;
        }
    }

    /** Taps the add button, fills the form and sends it; returns the address list shown after. */
    private static ManagerAddressActivity add(ManagerAddressActivity manager, String name, String phone, String zip,
                                              String address) throws Exception {
        // open returns the activity started by tapping btnShow, cast here to the add form.
        AddNewAddressActivity form = (AddNewAddressActivity) open(manager, R.id.btnShow);
        type(form, R.id.et_receiver_add_new_address, name);
        type(form, R.id.et_phone_number_add_new_address, phone);
        type(form, R.id.et_zip_code_add_new_address, zip);
        type(form, R.id.et_address_add_new_address, address);
        // Sending is asynchronous; Host.next waits up to 10 s for the activity started after the
        // form, which is the refreshed list only if the save was accepted.
        form.findViewById(R.id.iv_add_new_address).performClick();
        ManagerAddressActivity list = (ManagerAddressActivity) Host.next(form, 10000);
        // The form finishing confirms the save went through, not merely that some screen appeared
        // on top.
        assertTrue(form.isFinishing());
        return list;
    }

    /** Waits for the list's rows, then taps row i and returns the edit screen. */
    private static EditAddressActivity edit(ManagerAddressActivity manager, int rows, int i) throws Exception {
        final ListView list = (ListView) manager.findViewById(R.id.lv_manager_address_list);
        // Rows arrive asynchronously, so getChildAt(i) can be null until the count matches;
        // requiring the exact count also checks how many addresses the list shows.
        assertTrue(Host.waitFor(() -> list.getChildCount() == rows, 10000));
        list.getChildAt(i).performClick();
        return (EditAddressActivity) Host.next(manager, 5000);
    }

    /** Marks the address as the default one and saves it; returns the address list shown after. */
    private static ManagerAddressActivity makeDefault(EditAddressActivity edit) throws Exception {
        edit.findViewById(R.id.btn_default_address_edit_address).performClick();
        // The default button answers with a toast before anything is saved; checking it first
        // shows the tap took effect.
        assertEquals(edit.getString(R.string.default_address_save), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.iv_save_edit_address).performClick();
        return (ManagerAddressActivity) Host.next(edit, 10000);
    }

    @Test
    public void addressesAreAddedEditedMadeDefaultAndDeleted() throws Exception {
        MainActivity main = signInFromStart();
        ManagerAddressActivity manager = (ManagerAddressActivity) open(ProfileTest.profile(main), R.id.rl_personal_address);
        manager = add(manager, "王小明", "0912000111", "100", "台北市中正區重慶南路一段 1 號");
        manager = add(manager, "林小華", "0922000222", "300", "新竹市東區光復路二段 101 號");
        // Two sends give two stored addresses, in the order they were added.
        assertEquals(2, saved().size());

        EditAddressActivity edit = edit(manager, 2, 0);
        assertEquals("王小明", text(edit, R.id.et_receiver_edit_address));
        assertEquals("100", text(edit, R.id.et_zip_code_edit_address));
        manager = makeDefault(edit);
        // Stored index 0 is the first address added, which is also list row 0.
        assertTrue(saved().get(0).primary);

        // the second one edited and made the default: it is the only default
        edit = edit(manager, 2, 1);
        assertEquals("新竹市東區光復路二段 101 號", text(edit, R.id.et_address_edit_address));
        type(edit, R.id.et_address_edit_address, "新竹市東區光復路二段 102 號");
        manager = makeDefault(edit);
        assertEquals("新竹市東區光復路二段 102 號", saved().get(1).address);
        assertTrue(saved().get(1).primary);
        // Making the second address default clears the flag on the first, so exactly one stays
        // primary.
        assertFalse(saved().get(0).primary);
        final ListView list = (ListView) manager.findViewById(R.id.lv_manager_address_list);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 10000));
        // The list mirrors the server: row 0 hides its default label, row 1 shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_default_item_dialog_manager_address).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tv_default_item_dialog_manager_address).getVisibility());
        // The list screen shows the zip code and the street address joined by a space.
        assertTrue(Host.describe(manager).contains("300 新竹市東區光復路二段 102 號"));

        // the first one deleted
        edit = edit(manager, 2, 0);
        edit.findViewById(R.id.tv_delete_address_edit_address).performClick();
        manager = (ManagerAddressActivity) Host.next(edit, 10000);
        assertEquals(1, saved().size());
        // Deleting row 0 leaves only the second address, now at index 0.
        assertEquals("林小華", saved().get(0).name);

        // the drawer's address list shows what is left, marked as the default
        AddressActivity addresses = (AddressActivity) openMenu(main, R.string.menu_address);
        final RecyclerView rows = (RecyclerView) addresses.findViewById(R.id.rv_address_list_list);
        assertTrue(Host.waitFor(() -> rows.getChildCount() == 1, 10000));
        String shown = Host.describe(addresses);
        assertTrue(shown.contains(addresses.getString(R.string.personal_manager_address)));
        // The drawer's row joins receiver, default marker, address and phone by newlines, in that
        // order.
        assertTrue(shown.contains("林小華\n預設\n新竹市東區光復路二段 102 號\n0922000222"));
    }

    @Test
    public void emptyOrIncompleteAddressesAreRefused() throws Exception {
        ManagerAddressActivity manager = (ManagerAddressActivity) open(ProfileTest.profile(signInFromStart()), R.id.rl_personal_address);
        AddNewAddressActivity form = (AddNewAddressActivity) open(manager, R.id.btnShow);
        form.findViewById(R.id.iv_add_new_address).performClick();
        // An empty form is refused on the device: a toast, the form stays open and no request is
        // logged.
        assertEquals(form.getString(R.string.please_input_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(server.log("userNewAddress").isEmpty());

        // only a name: the server refuses it and the form stays open with what was typed
        type(form, R.id.et_receiver_add_new_address, "王小明");
        form.findViewById(R.id.iv_add_new_address).performClick();
        // The refusal arrives asynchronously, so the toast text is polled for up to 10 s.
        assertTrue(Host.waitFor(() -> "check out your detail".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(form.isFinishing());
        assertEquals("王小明", text(form, R.id.et_receiver_add_new_address));
        // Exactly one request reached the server, yet nothing was stored.
        assertEquals(1, server.log("userNewAddress").size());
        assertTrue(saved().isEmpty());

        // completed, it is saved
        type(form, R.id.et_phone_number_add_new_address, "0912000111");
        type(form, R.id.et_address_add_new_address, "台北市中正區重慶南路一段 1 號");
        form.findViewById(R.id.iv_add_new_address).performClick();
        manager = (ManagerAddressActivity) Host.next(form, 10000);
        assertTrue(form.isFinishing());
        assertEquals("王小明", saved().get(0).name);

        // an edit with a wrong number is refused and stays on screen to be corrected
        EditAddressActivity edit = edit(manager, 1, 0);
        type(edit, R.id.et_phone_number_edit_address, "09-1");
        type(edit, R.id.et_address_edit_address, "台北市中正區重慶南路一段 2 號");
        // Counting toasts first lets the wait tell a new toast from the earlier one with the same
        // text, which getTextOfLatestToast alone would already match.
        int toasts = ShadowToast.shownToastCount();
        edit.findViewById(R.id.iv_save_edit_address).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
        assertEquals("check out your detail", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("台北市中正區重慶南路一段 2 號", text(edit, R.id.et_address_edit_address));
        // The refused edit leaves the stored address unchanged while the screen keeps the typed
        // one.
        assertEquals("台北市中正區重慶南路一段 1 號", saved().get(0).address);
    }
}
