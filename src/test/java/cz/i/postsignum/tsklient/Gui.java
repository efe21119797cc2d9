package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Pomocné metody testů: vlákno událostí, okna, modální hlášení a komponenty.
 */
class Gui {

	/**
	 * Every wait in these helpers gives up after 30 seconds.
	 */
	private static final long TIMEOUT = 30000;

	/** Nový prázdný domovský adresář, aby testy nepsaly konfiguraci uživatele. */
	static File newHome() throws Exception {
		File home = Files.createTempDirectory("tsklient-home").toFile();
		// Any code that reads user.home after this point sees the temp directory.
		System.setProperty("user.home", home.getPath());
		// chyby před vytvořením hlavního okna jdou na standardní chybový výstup
		GuiUtils.setParentWindowForErrorMessages(null);
		return home;
	}

	/** Model a hlavní okno tak, jak je spojí MainFrame.createAndShowGUI. */
	static MainFrame startFrame(Model model) throws Exception {
		return onEdt(() -> {
			MainFrame frame = new MainFrame(I18n.getMessages().getString("WT_frameTitleStandard"), model);
			frame.setVisible(true);
			return frame;
		});
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// Must not be called from the event thread, where invokeAndWait throws. Checked exceptions
		// from the callable are rethrown on the calling thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Spustí akci později na vlákně událostí; vhodné pro akce, které otevřou modální okno. */
	static void later(Runnable r) {
		// Runs later because a modal dialog opened inside invokeAndWait would block the test
		// thread until the dialog closes.
		SwingUtilities.invokeLater(r);
	}

	static void disposeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			// Disposed windows still appear in getWindows, so only showing windows count.
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	/** Počká na zobrazené hlášení JOptionPane. */
	static JOptionPane waitForOptionPane() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
					if (pane != null)
						return pane;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
	}

	/** Text hlášení; chybová hlášení GuiUtils jsou zabalena do HTML. */
	static String message(JOptionPane pane) {
		// Strips the tags, e.g. "<html><b>Chyba</b></html>" gives "Chyba".
		return String.valueOf(pane.getMessage()).replaceAll("<[^>]*>", "");
	}

	/** Odpoví na hlášení (index volby, u prostého hlášení 0) a počká, až se zavře. */
	static void answer(JOptionPane pane, int option) throws Exception {
		Window dialog = SwingUtilities.getWindowAncestor(pane);
		// When the pane has an options array, the value must be the option object itself; a plain
		// message takes an Integer index.
		later(() -> pane.setValue(pane.getOptions() != null ? pane.getOptions()[option] : Integer.valueOf(option)));
		waitUntil(() -> !dialog.isShowing());
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The condition is read on the event thread and is always checked at least once before the
		// timeout.
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(50);
		}
	}

	/**
	 * Searches depth-first in component order and returns the first match.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp) && p.test(type.cast(comp)))
				return type.cast(comp);
			if (comp instanceof Container) {
				T found = find((Container) comp, type, p);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Napíše cestu do pole souboru hlavního panelu (zobrazí ho), jako by ji uživatel psal. */
	static void type(MainFrame frame, String text) throws Exception {
		onEdt(() -> {
			frame.setVisibleMainPanel();
			JTextField field = find(frame, JTextField.class, f -> true);
			field.setText(text);
			// setText fires no key event, so a key release is sent as a user's typing would
			// produce.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
			return null;
		});
	}

	static void click(AbstractButton b) throws Exception {
		onEdt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Tlačítko s textem daného klíče z MessagesBundle. */
	static AbstractButton button(Container c, String key) {
		String text = I18n.getMessages().getString(key);
		// Buttons are matched by their localized text, so the first button with that text wins.
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
