package DorreVia.MBTH;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.MessageDialog;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import java.awt.Window;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test in ImageJ (its window not shown) as it runs a command from a macro: on a thread
 * whose macro options answer the dialogs and folder choosers. Images are closed and the ROI Manager
 * is emptied afterwards.
 */
public abstract class ImageJTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ() {
		if (IJ.getInstance() == null) {
			new ImageJ(ImageJ.NO_SHOW);
		}
	}

	@Before
	public void macroThread() {
		Thread.currentThread().setName("Run$_test");
		Line.setWidth(1); // test images are drawn 1 px wide, whatever line width a command left
	}

	@After
	public void closeAll() {
		Macro.setOptions(null);
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			ImagePlus imp = WindowManager.getImage(ids[i]);
			imp.changes = false;
			imp.close();
		}
		if (RoiManager.getInstance2() != null) {
			RoiManager.getInstance2().reset();
		}
	}

	/** Saves the image as a .tif in dir, then opens and shows it as File › Open would. */
	static ImagePlus openSaved(ImagePlus imp, File dir) {
		String path = new File(dir, imp.getTitle() + ".tif").getPath();
		IJ.saveAsTiff(imp, path);
		ImagePlus opened = IJ.openImage(path);
		opened.show();
		return opened;
	}

	/** Runs the command and tells whether it showed a message, which is then closed. */
	static boolean showsMessage(Runnable command) throws InterruptedException {
		boolean[] shown = new boolean[1];
		Thread answer = new Thread(() -> {
			for (int i = 0; i < 100 && !shown[0]; i++) {
				IJ.wait(50);
				for (Window w : Window.getWindows()) {
					if (w instanceof MessageDialog && w.isShowing()) {
						shown[0] = true;
						w.dispose();
					}
				}
			}
		});
		answer.start();
		command.run();
		answer.join();
		return shown[0];
	}

	static ResultsTable table(String title) {
		return ResultsTable.getResultsTable(title);
	}
}
