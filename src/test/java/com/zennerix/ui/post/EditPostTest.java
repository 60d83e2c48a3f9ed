/*
 * Covers editing one's own post from its wall card. editDialog finds the first card footer and
 * reads that footer's private menu listener by reflection. It calls the listener with the "edit"
 * item and returns the dialog that opens. One test appends a link to a page the test server serves
 * and waits for the page's og:title and og:description to be stored and shown. The other empties
 * the question and waits for the rejection toast.
 */
package com.zennerix.ui.post;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;

import com.norrolor.widget.CardFooter;

import com.zennerix.R;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing one's own post from its card; a link in the text becomes a preview read from the page. */
public class EditPostTest extends PostTestBase {

    /**
     * Depth-first search in child order: returns the first CardFooter in the tree, or null if
     * there is none; on a wall with several cards this is the topmost one in view order.
     */
    static CardFooter footer(View view) {
        if (view instanceof CardFooter) {
            return (CardFooter) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CardFooter found = footer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The card's overflow menu, item "edit": the support PopupMenu has no shadow, so its item listener is called. */
    static AlertDialog editDialog(MainActivity main) throws Exception {
        CardFooter footer = footer(main.getWindow().getDecorView());
        // The menu is only inflated to get a real MenuItem for edit_post; it is never shown.
        PopupMenu menu = new PopupMenu(main, footer);
        menu.inflate(R.menu.popup_post_menu_self);
        // The field is read by name, so renaming it in CardFooter makes this throw
        // NoSuchFieldException.
        Field listener = CardFooter.class.getDeclaredField("menuItemListener");
        listener.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) listener.get(footer)).onMenuItemClick(menu.getMenu().findItem(R.id.edit_post));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void editPostWithLinkPreview() throws Exception {
        signedIn("ed@x.com", "Ed");
        postOf(token(), "Read this", false);
        String link = server.addPage("/web/article", "<html><head><title>x</title>"
                + "<meta property=\"og:title\" content=\"Ten tips\">"
                + "<meta property=\"og:description\" content=\"All about tips\"></head><body></body></html>");
        final MainActivity main = wall();
        assertTrue(shows(main, "Read this"));

        AlertDialog dialog = editDialog(main);
        ((EditText) dialog.findViewById(R.id.question)).setText("Read this " + link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The preview title must reach both the server's stored posts and the wall.
                return posts().contains("Ten tips") && shows(main, "Ten tips");
            }
        });
        assertTrue(posts().contains("Read this " + link));
        assertTrue(shows(main, "All about tips"));
    }

    @Test
    public void editRejectedByTheServerIsTold() throws Exception {
        signedIn("ed@x.com", "Ed");
        postOf(token(), "Read this", false);
        MainActivity main = wall();
        AlertDialog dialog = editDialog(main);
        ((EditText) dialog.findViewById(R.id.question)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Please enter a question.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
