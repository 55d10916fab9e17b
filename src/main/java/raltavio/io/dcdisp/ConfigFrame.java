/*
 * Shows a configuration window prefilled from the properties held by DCDisp, and on OK writes the
 * chosen port, font, font size and color scheme back into those properties and passes them to
 * DCDisp.setConfig, which binds the listening socket and opens the display. The main thread stays
 * blocked in DCDisp.waitPort until that call, and closing this window instead of pressing OK ends
 * the program through EXIT_ON_CLOSE.
 */
package raltavio.io.dcdisp;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ConfigFrame implements ActionListener {

	private final DCDisp dcdisp;
	private final JFrame frame;
	private final JSpinner port;
	private final JSpinner fontSize;
	private final JTextField font;
	private final JComboBox colors;

	public ConfigFrame(DCDisp dcdisp) {
		this.dcdisp = dcdisp;
		frame = new JFrame("Configuration");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		TableLayout layout = new TableLayout(frame.getContentPane(), 5, 2);
		TableLayout.Group g = layout.getRootGroup();
		int y = 0;
		g.addComponent(new JLabel("Listen Port"), y, 0);
		// Allowed range is 1 to 65535; the default 17475 is used when the property is missing or
		// not an integer.
		port = g.addComponent(new JSpinner(new SpinnerNumberModel(
				dcdisp.getIntProp("port", 17475), 1, 65535, 1)), y++, 1);
		g.addComponent(new JLabel("Font"), y, 0);
		font = g.addComponent(new JTextField(dcdisp.getProp("font", "Monospaced")), y++, 1);
		g.addComponent(new JLabel("Font Size"), y, 0);
		fontSize = g.addComponent(new JSpinner(new SpinnerNumberModel(
				dcdisp.getIntProp("fontSize", 12), 1, 100, 1)), y++, 1);
		// The combo box shows each constant's toString text, such as "White on Black".
		colors = g.addComponent(new JComboBox(Colors.values()), y, 1);
		// The property holds the constant's name(), as actionPerformed writes it, not its display
		// text, so valueOf can map it back.
		colors.setSelectedItem(Colors.valueOf(dcdisp.getProp("colors",	Colors.BLACK_ON_WHITE.name())));
		g.addComponent(new JLabel("Color Scheme"), y++, 0);
		JButton ok = g.addComponent(new JButton("OK"), y++, 1);
		ok.addActionListener(this);
		ok.setAlignmentX(Component.RIGHT_ALIGNMENT);
		
		frame.pack();
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A JButton's action command defaults to its label, so this matches the OK button.
		if ("OK".equals(e.getActionCommand())) {
			// Storing these in props before setConfig lets DCDisp.run save them to
			// dcdisp.properties when it shuts down.
			dcdisp.props.setProperty("port", port.getValue().toString());
			dcdisp.props.setProperty("font", font.getText());
			dcdisp.props.setProperty("fontSize", fontSize.getValue().toString());
			dcdisp.props.setProperty("colors", ((Colors) colors.getSelectedItem()).name());
			// SpinnerNumberModel values are Numbers, so they are cast to Number and narrowed to
			// int.
			dcdisp.setConfig(((Number) port.getValue()).intValue(), font.getText(),
					((Number) fontSize.getValue()).intValue(), (Colors) colors.getSelectedItem());
			// Disposing does not trigger EXIT_ON_CLOSE, which acts only when the user closes the
			// window, so the application keeps running.
			frame.dispose();
		}
	}

	/**
	 * toString gives the label shown in the combo box, while name() is what is stored in the
	 * properties.
	 */
	public enum Colors {
		BLACK_ON_WHITE("Black on White"),
		WHITE_ON_BLACK("White on Black");
		private final String text;

		Colors(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

}
