/*
 * Builds one undecorated-by-choice Swing window, reached only through getinstance, showing a
 * status label, a progress bar and a read-only log area. Other code appends log lines with
 * videolog, moves the bar with avanza and changes the label with settalabel. The constructor lays
 * out the components with GroupLayout, packs, shortens the height by riduzione and centers the
 * frame on screen.
 */
package uty;

public class Video extends javax.swing.JFrame {


	
	/**
	 * Read only in the constructor, so it must be set before the first getinstance call. For
	 * example, 0.25 on a 300-pixel height gives 225.
	 */
	public static double riduzione=0.0;
	
	private Video() {
	
	
		try { 
			// A failure is ignored and the default look and feel stays.
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {}
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();
		jLabel1 = new javax.swing.JLabel();
		jProgressBar1 = new javax.swing.JProgressBar();

		// The window's close button does nothing, so the user cannot dismiss it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		
	    
		jTextArea1.setColumns(20);
		jTextArea1.setFont(new java.awt.Font("", 0, 11));
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		// Disabled so the user cannot edit; the disabled text colour keeps the text black and
		// readable.
		jTextArea1.setEnabled(false);
		jScrollPane1.setViewportView(jTextArea1);

		jScrollPane1.setBorder(null);
		
		jProgressBar1.setBorderPainted(true);
		jProgressBar1.setStringPainted(true);
		// Hidden until code elsewhere makes it visible through the public field.
		jProgressBar1.setVisible(false);
		
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
					.add(layout.createSequentialGroup()
						.add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 207, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jProgressBar1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
					.add(jProgressBar1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
				.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 221, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
		
		setUndecorated(false);
		
		setResizable(false);

		getContentPane().setBackground(java.awt.Color.LIGHT_GRAY);



		// Packing first gives the preferred size that the centering below measures.
		pack();

		// Centra la Finestra sullo Schermo, riducendone l'altezza della frazione riduzione
		java.awt.Dimension screenSize =
			java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		java.awt.Dimension frameSize = this.getSize();

		// The cast truncates any fraction of a pixel.
		frameSize.height = (int)(frameSize.height - (frameSize.height*riduzione));

		this.setSize(frameSize.width,frameSize.height);

		// With a 1920-pixel-wide screen and a 640-pixel frame, x is 640.
		int x = (screenSize.width - frameSize.width)/2;
		int y = (screenSize.height - frameSize.height)/2;

		this.setLocation(x,y);



	}
	
   

public void videolog(String as) {
    jTextArea1.append(as+"\n");
    // Moving the caret to the end keeps the scroll pane following the newest line.
    jTextArea1.setCaretPosition(jTextArea1.getText().length()); 
}
public void avanza(int perc) {
	
	
	// Relative: adds perc to the current value, and the bar's model clamps the result to its
	// range.
	jProgressBar1.setValue(jProgressBar1.getValue()+perc);
	
}

public void avanza(int numerorecord,float incremento) {
	
	// Absolute: 37 records times 2.5 gives 92.5, rounded to 93.
	jProgressBar1.setValue(Math.round(numerorecord*incremento));
	
}


public void settalabel(String label) {
	
	
	jLabel1.setText(label); 

}

public javax.swing.JLabel jLabel1;
public javax.swing.JProgressBar jProgressBar1;
public javax.swing.JScrollPane jScrollPane1;
public javax.swing.JTextArea jTextArea1;


public static Video vi=null;
public static String titolo="";
public static String label="";

/**
 * Creates the window on the first call and returns the same instance afterwards.
 */
public  static Video getinstance() {
	if (vi==null){
		vi= new Video();
	}
	return vi;
}


}
