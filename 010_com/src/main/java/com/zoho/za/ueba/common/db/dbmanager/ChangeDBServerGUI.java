/*
 * Swing window that lets an operator move the product's database to another server: pick the
 * bundled server type or MSSQL Server, enter host, port, database and credentials, then test or
 * save. The constructor loads the bundled database details and the resource bundle, and
 * initComponents then places every control at fixed coordinates. Switching the server type runs
 * callMSSQLUI or callMYSQLUI, which show or hide the MSSQL-only controls and refill the fields.
 * Saving checks that the server answers and creates the database through ChangeDBServer; for MSSQL
 * it may also migrate tables before rewriting the configuration, and it ends the JVM. main sets
 * the static migrateData flag from its first argument after the frame is built but before it is
 * shown.
 */
package com.zoho.za.ueba.common.db.dbmanager;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.db.dbmanager.dbchange.ChangeDBUtil;
import com.zoho.za.ueba.server.i18n.CdbResouceBundle;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ChangeDBServerGUI extends JFrame
  {
    /**
     * Title for alert dialogs. doSaveDBOperation also stores the result string of
     * ChangeDBServer.createDB here, and dialogs shown later in the same run then use that string
     * as their title.
     */
    private static String alertTitle = "Change DataBase";
    /**
     * Details of the bundled database from ChangeDBServer.getInbuildDBDetails; the code reads the
     * keys DB_SERVER_TYPE, DB_SERVER_NAME, HOST_NAME, PORT (a Long), DB_NAME and USERNAME.
     */
    private HashMap dbDetMap = null;
    /**
     * Static so that main can load it when the PPM check stops the run before any constructor has
     * executed.
     */
    private static CdbResouceBundle rBundle = null;
    /**
     * Set to false only by main, when its first argument is "false". For MSSQL it decides whether
     * table migration runs and whether save exits with status 0 or 2.
     */
    private static boolean migrateData=true;
    private JComboBox serverType;
    /**
     * Each entry is a "server;instance;port" string built by getNamedInstance, and both its
     * listener and getInstanceName split entries on ";".
     */
    private JComboBox sqlinstance;
    private JLabel sqlinstancelabel;
    private JLabel serverTypeLabel;
    private JLabel addressLabel;
    private JLabel authtypelabel;
    private JLabel dblabel;
    private JLabel portlabel;
    private JLabel userLabel;
    private JLabel pwdlabel;
    private JPasswordField password;
    private JTextField serverAddress;
    private JTextField database;
    private JRadioButton winauthtype;
    private JRadioButton sqlauthtype;
    private JTextField userName;
    private JTextField port;
    private JButton cancelButton;
    private JButton testButton;
    private JButton saveButton;
    /**
     * Carries only the titled border; it is added after all the other controls.
     */
    private JPanel jPanel1 = new JPanel();

    //Constructor
    
    public ChangeDBServerGUI() throws Exception
    {
      // Both fields must be set before initComponents, which reads dbDetMap for the combo choices
      // and rBundle for every label.
      dbDetMap = ChangeDBServer.getInbuildDBDetails();
      rBundle=UEBAI18N.getInitInstance().getCdbBundle(Locale.getDefault());
      initComponents();
    }

    //UI Components
    
    private void initComponents()
    {
      this.serverTypeLabel = new JLabel();
      this.serverType = new JComboBox();
      this.sqlinstance = new JComboBox();
      this.sqlinstancelabel = new JLabel();

      this.addressLabel = new JLabel();
      this.serverAddress = new JTextField();
      this.port = new JTextField();
      this.authtypelabel = new JLabel();
      this.dblabel = new JLabel();
      this.portlabel = new JLabel();
      this.winauthtype = new JRadioButton();
      this.sqlauthtype = new JRadioButton();
      this.database = new JTextField();
      this.userLabel = new JLabel();
      this.userName = new JTextField();
      this.pwdlabel = new JLabel();
      this.password = new JPasswordField();
      this.cancelButton = new JButton();
      this.testButton = new JButton();
      this.saveButton = new JButton();

      // JFrame constant 3 is EXIT_ON_CLOSE, so closing the window ends the JVM, as Cancel does.
      setDefaultCloseOperation(3);

      this.jPanel1.setBorder(BorderFactory.createTitledBorder(rBundle.getString("ueba.changedb.text.database_setup_wizard")));

      this.serverTypeLabel.setText(rBundle.getString("ueba.changedb.text.server_type"));
      add(this.serverTypeLabel);
      this.serverTypeLabel.setBounds(40, 70, 100, 20);

      // The choices are the bundled server type taken from dbDetMap, followed by "MSSQL Server".
      // The listeners, the preselection below and the save and test methods compare the selected
      // item against these exact display strings.
      ArrayList serverTypeList = new ArrayList();
      serverTypeList.add(this.dbDetMap.get("DB_SERVER_TYPE"));
      serverTypeList.add("MSSQL Server");
      int size = serverTypeList.size();
      String[] serverTypeArr = new String[size];

      for(int i = 0; i < size; i++) {
        serverTypeArr[i] = ((String)serverTypeList.get(i));
      }

      this.serverType.setModel(new DefaultComboBoxModel(serverTypeArr));
      add(this.serverType);
      this.serverType.setBounds(180, 70, 180, 24);

      // Clears every connection field whenever the type changes. For MSSQL it first requires
      // ChangeDBServer.checkBCPFiles to return "BCP OK"; any other result is a resource key whose
      // text is shown, after which the process exits. MySQL and PostgreSQL labels, compared
      // case-insensitively, switch to the shorter layout.
      this.serverType.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
            String stype = ChangeDBServerGUI.this.serverType.getSelectedItem().toString();
          try {
            ChangeDBServerGUI.this.serverAddress.setText("");
            ChangeDBServerGUI.this.port.setText("");
            ChangeDBServerGUI.this.database.setText("");
            ChangeDBServerGUI.this.userName.setText("");
            ChangeDBServerGUI.this.password.setText("");
            String alertMsg;
            if ("MSSQL Server".equals(stype)) {
              alertMsg = ChangeDBServer.checkBCPFiles();
              if (!"BCP OK".equals(alertMsg)) {
                ChangeDBUtil.logger(alertMsg);
                JOptionPane.showMessageDialog(null, ChangeDBServerGUI.rBundle.getString(alertMsg), ChangeDBServerGUI.alertTitle, JOptionPane.WARNING_MESSAGE);
                // Both branches exit with status 0. When the native client is missing, a help page
                // is first opened through rundll32, which works on Windows only.
                if (alertMsg.indexOf("install_sql_native_client") != -1) {
                  Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/log-management/ueba/help/database-migration.html");
                  System.exit(0);
                }
                System.exit(0);
              }else{
                ChangeDBServerGUI.this.callMSSQLUI();
              }
            }
            else if ((stype.equalsIgnoreCase("Mysql Server")) || (stype.equalsIgnoreCase("PostgreSQL Server"))) {
              ChangeDBServerGUI.this.callMYSQLUI();
            }

          }
          catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }
        }

      });
      // Maps the active database code to its combo label. If getActiveDB throws, stype stays the
      // lowercase "mssql", which matches no label, so the layout offset below stays 0.
      String stype = "mssql";
      try {
        stype = ChangeDBServer.getActiveDB();
        if ("mysql".equals(stype)) {
          stype = "MySQL Server";
          this.sqlinstance.setVisible(false);
          this.sqlinstancelabel.setVisible(false);
        } else if ("mssql".equals(stype)) {
          stype = "MSSQL Server";
          this.sqlinstance.setVisible(true);
          this.sqlinstancelabel.setVisible(true);
        } else if (stype.equals("postgres")) {
          stype = "PostgreSQL Server";
          this.sqlinstance.setVisible(false);
          this.sqlinstancelabel.setVisible(false);
        }
        // stype is reused after this point as the display label that decides the vertical offsets
        // of the lower controls.
        this.serverType.setSelectedItem(stype);
      } catch (Exception e) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      }
      
      this.addressLabel.setText(rBundle.getString("ueba.changedb.text.host_name"));
      add(this.addressLabel);
      this.addressLabel.setBounds(40, 120, 110, 15);
      // The host field defaults to "localhost" only when nothing has filled it yet.
      if (this.serverAddress.getText().equals("")) {
        this.serverAddress.setText("localhost");
      }
      add(this.serverAddress);
      this.serverAddress.setBounds(180, 120, 180, 19);
      
      // When the host field loses focus under MSSQL, the instances on that host are listed and the
      // first entry is copied back into the fields. For example, "HOST1;SQLEXPRESS;1433" sets the
      // host to "HOST1" and the port to "1433". An entry without a tcp part has only two fields,
      // so the port is left unchanged.
      this.serverAddress.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent evt)
        {
            String stype = ChangeDBServerGUI.this.serverType.getSelectedItem().toString();

          if ("MSSQL Server".equals(stype))
          {
            ChangeDBServerGUI.this.sqlinstance.setModel(new DefaultComboBoxModel(ChangeDBServerGUI.this.getNamedInstance(ChangeDBServerGUI.this.serverAddress.getText())));
            if(ChangeDBServerGUI.this.sqlinstance.getSelectedItem()!=null){
                String instance_details=ChangeDBServerGUI.this.sqlinstance.getSelectedItem().toString();
                String values[]=instance_details.split(";");
                ChangeDBServerGUI.this.serverAddress.setText(values[0]); 
                if(values.length>2){
                  ChangeDBServerGUI.this.port.setText(values[2]);
                }
            }
          }
        }
      });
      add(this.portlabel);
      this.portlabel.setText(rBundle.getString("ueba.changedb.text.port"));
      this.portlabel.setBounds(40, 150, 110, 15);
      add(this.port);
      this.port.setBounds(180, 150, 180, 19);
      add(this.sqlinstancelabel);
      this.sqlinstancelabel.setText(rBundle.getString("ueba.changedb.text.select_mssql_server_instances"));
      this.sqlinstancelabel.setBounds(40, 180, 420, 24);
      
      add(this.sqlinstance);
      this.sqlinstance.setBounds(40, 210, 320, 24);

      // Same split as the focus listener: choosing an instance copies its server name, and its
      // port when one is present, into the fields.
      this.sqlinstance.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
            String instance_details=ChangeDBServerGUI.this.sqlinstance.getSelectedItem().toString();
            String values[]=instance_details.split(";");
            ChangeDBServerGUI.this.serverAddress.setText(values[0]); 
            if(values.length>2){
              ChangeDBServerGUI.this.port.setText(values[2]);
            }
        }
      });
      
      // Offsets for the MSSQL layout. With inc = 60, the database row sits at y 240 and the auth
      // row at 270, leaving room for the instance combo at 180–210. A non-MSSQL label keeps the
      // database row at y 180.
      int inc = 0;
      if ("MSSQL Server".equals(stype)) {
        inc = 60;
      }
      
      this.dblabel.setText(rBundle.getString("ueba.changedb.text.database_name"));
      add(this.dblabel);
      this.dblabel.setBounds(40, 180 + inc, 110, 15);

      this.database.setEditable(true);
      this.database.setText("");
      add(this.database);
      this.database.setBounds(180, 180 + inc, 180, 19);

      this.authtypelabel.setText(rBundle.getString("ueba.changedb.text.connect_using"));
      add(this.authtypelabel);
      this.authtypelabel.setBounds(40, 210 + inc, 110, 15);

      this.winauthtype.setText(rBundle.getString("ueba.changedb.text.windows_authentication"));
      add(this.winauthtype);
      this.winauthtype.setBounds(30, 240 + inc, 180, 25);

      this.sqlauthtype.setText(rBundle.getString("ueba.changedb.text.sql_server_authentication"));
      add(this.sqlauthtype);
      this.sqlauthtype.setBounds(200, 240 + inc, 200, 25);

      // Raised to 150 for MSSQL so that user, password and buttons land at y 360, 390 and 420, the
      // same positions callMSSQLUI sets. With inc 0 they land at 210, 240 and 270, matching
      // callMYSQLUI.
      if ("MSSQL Server".equals(stype)) {
        inc = 150;
      }
      
      // The two radio buttons are not in a ButtonGroup, so each listener deselects the other
      // itself. isWindowsAuthentication reads only winauthtype's state.
      this.winauthtype.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          ChangeDBServerGUI.this.sqlauthtype.setSelected(false);
          ChangeDBServerGUI.this.userLabel.setVisible(false);
          ChangeDBServerGUI.this.userName.setVisible(false);
          ChangeDBServerGUI.this.pwdlabel.setVisible(false);
          ChangeDBServerGUI.this.password.setVisible(false);
          ChangeDBServerGUI.this.userName.setText("");
          ChangeDBServerGUI.this.password.setText("");
        }
      });
      // Choosing SQL authentication shows the credential fields and fills in "sa" as the user when
      // the field is empty.
      this.sqlauthtype.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          ChangeDBServerGUI.this.winauthtype.setSelected(false);
          ChangeDBServerGUI.this.userLabel.setVisible(true);
          ChangeDBServerGUI.this.userName.setVisible(true);
          ChangeDBServerGUI.this.pwdlabel.setVisible(true);
          ChangeDBServerGUI.this.password.setVisible(true);

          if (ChangeDBServerGUI.this.userName.getText().equals("")) {
            ChangeDBServerGUI.this.userName.setText("sa");
            ChangeDBServerGUI.this.password.setText("");
          }
        }
      });
      this.userLabel.setText(rBundle.getString("ueba.changedb.text.username"));
      add(this.userLabel);
      this.userLabel.setBounds(40, 210 + inc, 110, 15);
      add(this.userName);
      this.userName.setBounds(180, 210 + inc, 180, 19);
      this.pwdlabel.setText(rBundle.getString("ueba.changedb.text.password"));
      add(this.pwdlabel);
      this.pwdlabel.setBounds(40, 240 + inc, 110, 15);
      add(this.password);
      this.password.setText("");
      this.password.setBounds(180, 240 + inc, 180, 19);
      this.cancelButton.setText(rBundle.getString("ueba.changedb.button.cancel"));
      add(this.cancelButton);
      this.cancelButton.setBounds(140, 270 + inc, 80, 25);
      // Closes through mouse listeners rather than an ActionListener, so only a mouse click runs
      // these buttons; keyboard activation does not.
      this.cancelButton.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent evt)
        {
          System.exit(0);
        } } );
      this.testButton.setText(rBundle.getString("ueba.changedb.button.test_connection"));
      add(this.testButton);
      this.testButton.setBounds(230, 270 + inc, 130, 25);
      // Runs on mouse release, while Save and Cancel run on mouseClicked.
      this.testButton.addMouseListener(new MouseAdapter()
      {
        public void mouseReleased(MouseEvent evt)
        {
          int i = evt.getButton();
         ChangeDBServerGUI.this.doCheckDBOperation();
        }
      });
      this.saveButton.setText(rBundle.getString("ueba.changedb.button.save"));
      add(this.saveButton);
      this.saveButton.setBounds(50, 270 + inc, 80, 25);
      this.saveButton.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent evt)
        {
          ChangeDBServerGUI.this.doSaveDBOperation();
        }
      });
      this.jPanel1.setBounds(0, 0 , 360, 300);
      add(jPanel1);
      setTitle(rBundle.getString("ueba.changedb.window_title.db_configuration"));
      // The icon path is built from the server.home system property, giving
      // server.home/images/systray_enabled.png.
      String meImg = System.getProperty("server.home") + File.separator + "images" + File.separator+"systray_enabled.png";
      Image image = Toolkit.getDefaultToolkit().getImage(meImg);
      setIconImage(image);
    }

    private boolean isNamedInstance( String serverName, boolean isWinAuthType, String instanceName, String userName, String password) {
		
		boolean isNamedInstance=false;
		String dbUrl = null;

		Connection conn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			dbUrl = "jdbc:jtds:sqlserver://" + serverName +";"+ "instance=" + instanceName;
			Class.forName ("net.sourceforge.jtds.jdbc.Driver");
			String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
			if(isWinAuthType){
				conn = DriverManager.getConnection(dbUrl);
			}else{
				conn = DriverManager.getConnection(dbUrl, userName, password);
			}

			stmt = conn.createStatement();
			resultSet = stmt.executeQuery(instanceQuery);
			String name = "";
			if( resultSet.next() ){
				name = resultSet.getString(1);
			}
			
			if(!serverName.equalsIgnoreCase(name)){
				isNamedInstance=true;
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (Exception se) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(se));
			}
			DBUtil.closeStmtAndConnection(stmt,conn);
		}
		return isNamedInstance;
	}

    //Save Details
    
    private void doSaveDBOperation()
    {
      // Validates the form, confirms that the server answers, creates the database and then writes
      // the configuration. Only the first failing check is reported. For example, port "14a3"
      // passes the empty check but fails parseInt and gets the port message.
      boolean validation = true;
      String stype = this.serverType.getSelectedItem().toString();
      String sname = this.serverAddress.getText();
      String sport = this.port.getText();
      String dBase = this.database.getText();
      String uname = this.userName.getText();
      String pwd = this.password.getText();
      // The MSSQL label maps to "mssql"; any other label uses the bundled DB_SERVER_NAME. The
      // instance name stays "" unless the type is MSSQL and an instance is selected.
      String serverType = "MSSQL Server".equals(stype) ? "mssql" : 
              (String)this.dbDetMap.get("DB_SERVER_NAME");
      boolean isWinAuthType = isWindowsAuthentication(stype);
      String instanceName="";
	  
      if (serverType.equalsIgnoreCase("mssql")){
    	  
	  if(this.sqlinstance.getSelectedItem()!=null){
		String instanceDetails=this.sqlinstance.getSelectedItem().toString();
		instanceName = getInstanceName(instanceDetails);
	  }		
      }
	  
      String err = null;
      if (sname.trim().equals("")) {
        err = rBundle.getString("ueba.changedb.alert.please_enter_server_address");
        validation = false;
      } else if (sport.trim().equals("")) {
        err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
        validation = false;
      } else if (dBase.trim().equals("")) {
    	  err = rBundle.getString("ueba.changedb.alert.please_enter_database_name");
          validation = false;
      } else if ((uname.trim().equals("")) && (!isWinAuthType)) {
        err = rBundle.getString("ueba.changedb.alert.please_enter_username");
        validation = false;
      } else {
        try {
          Integer.parseInt(sport);
        } catch (Exception e) {
          err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
          validation = false;
        }
      }

      if (validation) {
        try {
          ChangeDBServer cdb = ChangeDBServer.getInstance();
          // isDBServerRunning returns "yes" or a resource key that describes the failure; on
          // failure nothing is created or written.
          String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
          if (!"yes".equals(running)) {
            JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
            return;
          }
          
          // For MySQL and PostgreSQL, a createDB result that contains either "Successfully
          // Executed" or "already exist" is accepted, so an existing database is reused. The
          // configuration is then rewritten with no migration, and the process exits with status
          // 0. A label that matches neither type returns without doing anything.
          if (!"MSSQL Server".equalsIgnoreCase(stype)) {
            if ("MySQL Server".equalsIgnoreCase(stype)) {
              alertTitle = ChangeDBServer.createDB("mysql", sname, sport, dBase, false, uname, pwd, null);
              if (alertTitle.indexOf("Successfully Executed") == -1 && alertTitle.indexOf("already exist") == -1) {
                JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                return;
              }
              cdb.updateDBConfigFile("mysql", sname, sport, dBase, false, uname, pwd, null, null);
              JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.mysql_server_configured_successfully"), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);

              System.exit(0);
            } else if ("PostgreSQL Server".equalsIgnoreCase(stype)) {
              alertTitle = ChangeDBServer.createDB("postgres", sname, sport, dBase, false, uname, pwd, null);
              if (alertTitle.indexOf("Successfully Executed") == -1 && alertTitle.indexOf("already exist") == -1) {
                JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
                return;
              }
              cdb.updateDBConfigFile("postgres", sname, sport, dBase, false, uname, pwd, null, null);
              JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.postgresql_server_configured_successfully"), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);

              System.exit(0);
            }
            return;
          }
          // For MSSQL an existing database is rejected and the user must give another name. Only
          // "Successfully Executed" goes on to migration, and any other result text is shown as
          // is.
          alertTitle = ChangeDBServer.createDB("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);
          if ((alertTitle.indexOf("Database") != -1) && (alertTitle.indexOf("already exist") != -1)) {
            Object[] options = { "OK", "Cancel" };
            JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.db_already_exist_give_different_name"), rBundle.getString("Alert"), JOptionPane.PLAIN_MESSAGE);
          }
          else if (alertTitle.indexOf("Successfully Executed") != -1)
          {
            // If the server does not report a named instance, the instance name is cleared, so the
            // parameters and the configuration describe a default-instance connection.
            if (!isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd)){
              instanceName="";
            }
            Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);
            ChangeDBUtil.logger("Before calling migration api...");
            // Migration hides the window, loads the jars, starts the DB_Migration_mssql log,
            // copies the tables to the destination parameters and runs the post-migration tasks.
            // The configuration is rewritten only after all of this returns. A failure jumps to
            // the catch block below, which leaves the configuration as it was.
            if(migrateData){	
              ChangeDBUtil.logger("\nStarting Migration..Please wait..");
              ChangeDBServerGUI.this.setVisible(false);
              Starter.LoadJars();
              LoggerUtil.initLog("DB_Migration_mssql");
              DBMigrationUtil.migrateTables("mssql", destDBParams);
              ChangeDBUtil.logger("\nData Migration completed successfully");
              cdb.postMigrationTasks();
            }
            ChangeDBUtil.logger("After migration...");
            cdb.updateDBConfigFile("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, destDBParams, instanceName);
            ChangeDBUtil.logger("Conf files updated successfully...");
            JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.mssql_server_configured_successfully"), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
            ChangeDBUtil.logger("\nMSSQL Server configured successfully\n");
            // Exit status 0 follows a migration, and status 2 follows a configuration change
            // without one, so a calling script can tell the two apart.
            if(migrateData){
            	System.exit(0);
            }
            else{
            	System.exit(2);
            }
          }
          else {
            JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
          }
        }
        catch (Throwable e) {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          ChangeDBUtil.logger(e.getMessage());
          ChangeDBUtil.logger("\nError occurred during data migration.Please contact Support.\n");
          System.exit(0);
        }
      }
      else {
        JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
      }
    }

    //Check Database Connection
    
    private void doCheckDBOperation()
    {
        // Runs the same checks, in the same order, as doSaveDBOperation, but only reports whether
        // the server answers. Here instanceName stays null, not "", when no instance applies.
        String stype = this.serverType.getSelectedItem().toString();
        String sname = this.serverAddress.getText();
        String sport = this.port.getText();
        String dBase = this.database.getText();
        String uname = this.userName.getText();
        String pwd = this.password.getText();
	String instanceName=null;
	String instanceDetails;
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : (String)this.dbDetMap.get("DB_SERVER_NAME");
        boolean isWinAuthType = isWindowsAuthentication(stype);
        boolean validation = true;

        String err = null;
	if (serverType.equalsIgnoreCase("mssql")){
    	  if(this.sqlinstance.getSelectedItem()!=null){
  			instanceDetails=this.sqlinstance.getSelectedItem().toString();
  			instanceName = getInstanceName(instanceDetails);
  	  }
	}
     
        if (sname.trim().equals("")) {
          err = rBundle.getString("ueba.changedb.alert.please_enter_server_address");
          validation = false;
        } else if (sport.trim().equals("")) {
          err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
          validation = false;
        } else if (dBase.trim().equals("")) {
          err = rBundle.getString("ueba.changedb.alert.please_enter_database_name");
          validation = false;
        } else if ((uname.trim().equals("")) && (!isWinAuthType)) {
          err = rBundle.getString("ueba.changedb.alert.please_enter_username");
          validation = false;
        } else {
          try {
            Integer.parseInt(sport);
          } catch (Exception e) {
            err = rBundle.getString("ueba.changedb.alert.please_enter_valid_server_port");
            validation = false;
          }
        }

        if (!validation) {
          JOptionPane.showMessageDialog(null, err, alertTitle, JOptionPane.ERROR_MESSAGE);
        }
	  else {
    	  // If isDBServerRunning throws, running stays "no", and that string is then used as the
    	  // resource key for the failure dialog.
    	  String running ="no";
	  	  try{
	  		running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
	  	  }catch(Exception e){
	  		  LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	  	  }

	  	  if ("yes".equals(running)){
	  		if ("MSSQL Server".equals(stype)){

	  		  // For MSSQL the BCP query check runs first and may show its own warning, but the
	  		  // success dialog still follows.
	  		  sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
	        }

	        JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.connection_established_successfully"), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
	      }
	      else {
	        JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("ueba.changedb.text.alert"), JOptionPane.PLAIN_MESSAGE);
	      }
	    }
    }

    /**
     * checkBCPQuery returns "BCP OK" or a message that is shown directly, not looked up in the
     * bundle as checkBCPFiles results are. On failure a help page is opened through rundll32, and
     * an error from that launch is only logged.
     */
    private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType, String instanceName) {
      	String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd, instanceName);
      	if (!"BCP OK".equals(bcpMsg)) {
        	JOptionPane.showMessageDialog(null, bcpMsg, alertTitle, JOptionPane.WARNING_MESSAGE);
          try {
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/products/ad-manager/help/getting_started/configuring_mssql_server.html");
          } catch (Exception e) {
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      	  }
      	}
  	}
    
    /**
     * Sends a one-byte request to UDP port 1434 on the host and waits up to 6000 ms for a reply in
     * a 1024-byte buffer. The reply is decoded with the platform charset and split on ";;" into
     * records, and each record is split on ";" into key/value pairs. Example:
     * "ServerName;H1;InstanceName;SQLEXPRESS;tcp;1433" gives "H1;SQLEXPRESS;1433".
     */
    private Object[] getNamedInstance(String hostName)
    {
      byte[] bytBuffer = new byte[1024];
      try {
        DatagramSocket ds = new DatagramSocket();
        ds.setSoTimeout(6000);
        InetAddress iadd = InetAddress.getByName(hostName);
        ds.connect(iadd, 1434);
        byte msg[] = { 2 };
        DatagramPacket dp = new DatagramPacket(msg, msg.length);
        ds.send(dp);
        DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
        ds.receive(dpr);
      } catch (PortUnreachableException ure) {
        String msg = rBundle.getString("ueba.changedb.alert.unable_to_fetch_sql_server_instances");
        msg = msg + rBundle.getString("ueba.changedb.alert.sql_server_not_installed_in_given_host");
        msg = msg + rBundle.getString("ueba.changedb.alert.firewall_blocks_port_1434");
        msg = msg + rBundle.getString("ueba.changedb.alert.start_sql_server_browser_service");
        JOptionPane.showMessageDialog(null, msg, alertTitle, JOptionPane.PLAIN_MESSAGE);
      } catch (UnknownHostException uhe) {
        JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.unknown_host") + hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
      }
      catch (SocketTimeoutException ste) {
        JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.socket_timeout_while_fetching_instances_from_host") + hostName, alertTitle, JOptionPane.PLAIN_MESSAGE);
      }
      catch (Exception e) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      }
      String instances = new String(bytBuffer);

      String[] instance = instances.split(";;");
      int len = instance.length;
      Vector vector = new Vector();
      for (int i = 0; i < len; i++) {
        if (!instance[i].trim().equals("")) {
          String[] temp = instance[i].split(";");
          int length = temp.length;
          String val = "";

          // Keys sit at even positions and their values follow them. Only ServerName, InstanceName
          // and tcp are kept, in the order they appear, joined by ";".
          for (int j = 0; j < length; j += 2) {
            if (temp[j].indexOf("ServerName") >= 0) {
              val = val + temp[(j + 1)].trim();
            } else if (temp[j].indexOf("InstanceName") >= 0) {
              val = val + ";" + temp[(j + 1)].trim();
            } else if (temp[j].indexOf("tcp") >= 0) {
              val = val + ";" + temp[(j + 1)].trim();
            }
          }
          vector.add(val);
        }
      }
      return vector.toArray();
    }
    
    /**
     * True only for the MSSQL label with winauthtype selected. getSelectedObjects returns null for
     * an unselected button.
     */
    private boolean isWindowsAuthentication(String stype) {
      boolean isWinAuthType = false;
      if ("MSSQL Server".equals(stype)) {
        Object[] authType = this.winauthtype.getSelectedObjects();
        if (authType != null) {
          isWinAuthType = true;
        }
      }
      return isWinAuthType;
    }
    
	/**
	 * Returns the second ";"-separated field. "HOST1;SQLEXPRESS;1433" gives "SQLEXPRESS"; "HOST1"
	 * and null both give "".
	 */
	public static String getInstanceName(String instanceDetails) {
		String instanceName="";
		try{
			if(instanceDetails!=null){
				String[] instanceDetailsArray=instanceDetails.split("\\;");
			
				if(instanceDetailsArray.length > 1){
					instanceName=instanceDetailsArray[1];
				}
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return instanceName;

	}
    
    public static void main(String[] args) throws Exception
    {
      ChangeDBUtil.logger("Initiating Change DB . . .");
      // Changing the database is refused while the PPM data migration is still pending, and then
      // no window is created.
      boolean hasPPMDataMigration = ChangeDBUtil.hasPPMDataMigration();
      if ( hasPPMDataMigration ){
        // the bundle is normally loaded by the constructor, which has not run yet
        if (rBundle == null) {
          rBundle = UEBAI18N.getInitInstance().getCdbBundle(Locale.getDefault());
        }
        JOptionPane.showMessageDialog(null, rBundle.getString("ueba.changedb.alert.cannot_change_db_cause_the_ppm_data_migration_yet_to_be_done."), alertTitle, JOptionPane.PLAIN_MESSAGE);
        return;
      }

      ChangeDBServerGUI obj = new ChangeDBServerGUI();
      // migrateData is set after construction, which is still before any save, because saving
      // needs the window to be visible.
      if ((args.length > 0) && ("false".equalsIgnoreCase(args[0]))) {
        migrateData = false;
      }
      obj.setLocation(300, 200);
      // Window size is 420 × 500 pixels.
      obj.setSize(320 + 100, 180 + 320);
      obj.setVisible(true);
    }

    /**
     * Hides the instance and authentication controls and fills the fields from the bundled
     * details. The relative 60-pixel shifts are then overridden by the absolute setBounds calls
     * below, so the final layout does not depend on where the controls were before.
     */
    public void callMYSQLUI()
      throws Exception
    {
      this.sqlinstance.setVisible(false);
      this.sqlinstancelabel.setVisible(false);
      this.authtypelabel.setVisible(false);
      this.winauthtype.setVisible(false);
      this.sqlauthtype.setVisible(false);
      
      this.database.setLocation((int)this.database.getLocation().getX(), (int)this.database.getLocation().getY() - 60);
      this.dblabel.setLocation((int)this.dblabel.getLocation().getX(), (int)this.dblabel.getLocation().getY() - 60);
      this.userLabel.setLocation((int)this.userLabel.getLocation().getX(), (int)this.userLabel.getLocation().getY() - 60);
      this.userName.setLocation((int)this.userName.getLocation().getX(), (int)this.userName.getLocation().getY() - 60);
      this.pwdlabel.setLocation((int)this.pwdlabel.getLocation().getX(), (int)this.pwdlabel.getLocation().getY() - 60);
      this.password.setLocation((int)this.password.getLocation().getX(), (int)this.password.getLocation().getY() - 60);
      this.saveButton.setLocation((int)this.saveButton.getLocation().getX(), (int)this.saveButton.getLocation().getY() - 60);
      this.cancelButton.setLocation((int)this.cancelButton.getLocation().getX(), (int)this.cancelButton.getLocation().getY() - 60);
      this.testButton.setLocation((int)this.testButton.getLocation().getX(), (int)this.testButton.getLocation().getY() - 60);
      
      this.serverType.setSelectedItem("MySQL Server");
      this.dblabel.setBounds(40, 180, 110, 15);
      this.database.setBounds(180, 180, 180, 19);
      this.userLabel.setBounds(40, 210, 110, 15);
      this.userName.setBounds(180, 210, 180, 19);
      this.pwdlabel.setBounds(40, 240, 110, 15);
      this.password.setBounds(180, 240, 180, 19);
      this.cancelButton.setBounds(140, 270, 80, 25);
      this.testButton.setBounds(230, 270, 130, 25);
      this.saveButton.setBounds(50, 270, 80, 25);
      this.serverAddress.setText((String)this.dbDetMap.get("HOST_NAME"));
      // PORT is stored as a Long in the details map and is converted to text here.
      String portNo = ((Long)this.dbDetMap.get("PORT")).toString();
      this.port.setText(portNo);
      
      this.userLabel.setVisible(true);
      this.pwdlabel.setVisible(true);
      this.userName.setVisible(true);
      this.password.setVisible(true);
      this.database.setText((String)this.dbDetMap.get("DB_NAME"));
      this.userName.setText((String)this.dbDetMap.get("USERNAME"));
      this.password.setText("");
      this.portlabel.setVisible(true);
      this.port.setVisible(true);
      // When the active database is MSSQL, the bundled database name and password are not
      // prefilled.
      String stype = ChangeDBServer.getActiveDB();
      if (stype.equals("mssql")) {
        this.database.setText("");
        this.userName.setText((String)this.dbDetMap.get("USENAME"));
        this.password.setText("");
      }
    }

    /**
     * Shows the MSSQL controls and sets the same bounds that initComponents uses with offsets 60
     * and 150. It then fills the fields from the stored MSSQL details returned by
     * ChangeDBServer.getDBDetails.
     */
    public void callMSSQLUI()
      throws Exception
    {
      HashMap hash = null;
      this.sqlinstance.setVisible(true);
      this.sqlinstancelabel.setVisible(true);
      this.authtypelabel.setVisible(true);
      this.winauthtype.setVisible(true);
      this.sqlauthtype.setVisible(true);
      
      this.authtypelabel.setLocation((int)this.authtypelabel.getLocation().getX(), (int)this.authtypelabel.getLocation().getY() + 60);
      this.winauthtype.setLocation((int)this.winauthtype.getLocation().getX(), (int)this.winauthtype.getLocation().getY() + 60);
      this.sqlauthtype.setLocation((int)this.sqlauthtype.getLocation().getX(), (int)this.sqlauthtype.getLocation().getY() + 60);
      this.dblabel.setLocation((int)this.dblabel.getLocation().getX(), (int)this.dblabel.getLocation().getY() + 60);
      this.database.setLocation((int)this.database.getLocation().getX(), (int)this.database.getLocation().getY() + 60);
      this.userLabel.setLocation((int)this.userLabel.getLocation().getX(), (int)this.userLabel.getLocation().getY() + 60);
      this.userName.setLocation((int)this.userName.getLocation().getX(), (int)this.userName.getLocation().getY() + 60);
      this.pwdlabel.setLocation((int)this.pwdlabel.getLocation().getX(), (int)this.pwdlabel.getLocation().getY() + 60);
      this.password.setLocation((int)this.password.getLocation().getX(), (int)this.password.getLocation().getY() + 60);
      this.saveButton.setLocation((int)this.saveButton.getLocation().getX(), (int)this.saveButton.getLocation().getY() + 60);
      this.cancelButton.setLocation((int)this.cancelButton.getLocation().getX(), (int)this.cancelButton.getLocation().getY() + 60);
      this.testButton.setLocation((int)this.testButton.getLocation().getX(), (int)this.testButton.getLocation().getY() + 60);
      
      this.dblabel.setBounds(40, 240, 110, 15);
      this.database.setBounds(180, 240, 180, 19);
      this.authtypelabel.setBounds(40, 270, 110, 15);
      this.winauthtype.setBounds(35, 300, 170, 15);
      this.sqlauthtype.setBounds(200, 300, 190, 15);
      this.userLabel.setBounds(40, 360, 110, 15);
      this.userName.setBounds(180, 360, 180, 19);
      this.pwdlabel.setBounds(40, 390, 110, 15);
      this.password.setBounds(180, 390, 180, 19);
      this.cancelButton.setBounds(140, 420, 80, 25);
      this.testButton.setBounds(230, 420, 130, 25);
      this.saveButton.setBounds(50, 420, 80, 25);
      hash = ChangeDBServer.getDBDetails("mssql");
      // The authentication choice follows ChangeDBServer.isWinAuthType. SQL authentication shows
      // the stored user name, or "sa" when the active database is MySQL or PostgreSQL. Windows
      // authentication hides and clears the credential fields.
      if (!ChangeDBServer.isWinAuthType()) {
        this.winauthtype.setSelected(false);
        this.sqlauthtype.setSelected(true);
        this.userLabel.setVisible(true);
        this.userName.setVisible(true);
        this.pwdlabel.setVisible(true);
        this.password.setVisible(true);
        String stype = ChangeDBServer.getActiveDB();
        this.userName.setText((String)hash.get("USERNAME"));
        if ((stype.equals("mysql")) || (stype.equals("postgres"))) {
          this.userName.setText("sa");
          this.password.setText("");
        }
      } else {
        this.sqlauthtype.setSelected(false);
        this.winauthtype.setSelected(true);
        this.userLabel.setVisible(false);
        this.userName.setVisible(false);
        this.userName.setText("");
        this.pwdlabel.setVisible(false);
        this.password.setVisible(false);
        this.password.setText("");
      }
      this.serverAddress.setText((String)hash.get("HOST"));
      this.port.setText((String)hash.get("PORT"));
      this.database.setText((String)hash.get("DATABASE"));
      // The password is cleared on every path, so a stored password is never shown.
      this.password.setText("");
      this.port.setVisible(true);
      this.portlabel.setVisible(true);
    }
  }
