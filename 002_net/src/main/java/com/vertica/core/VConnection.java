package com.vertica.core;

import com.vertica.dataengine.SimpleQueryExecutor;
import com.vertica.dataengine.VMetadataSource;
import com.vertica.dataengine.VQueryExecutor;
import com.vertica.dataengine.VResultSet;
import com.vertica.dataengine.VStreamQueryExecutor;
import com.vertica.dsi.core.impl.DSIConnection;
import com.vertica.dsi.core.impl.DSILogger;
import com.vertica.dsi.core.interfaces.ITransactionStateListener;
import com.vertica.dsi.core.utilities.ClientInfoData;
import com.vertica.dsi.core.utilities.ConnSettingRequestMap;
import com.vertica.dsi.core.utilities.ConnSettingResponseMap;
import com.vertica.dsi.core.utilities.ConnectionSetting;
import com.vertica.dsi.core.utilities.Variant;
import com.vertica.dsi.dataengine.utilities.DataWrapper;
import com.vertica.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.vertica.dsi.dataengine.utilities.MetadataSourceID;
import com.vertica.dsi.exceptions.BadAttrValException;
import com.vertica.dsi.exceptions.BadAuthException;
import com.vertica.dsi.exceptions.BadPropertyKeyException;
import com.vertica.dsi.exceptions.IncorrectTypeException;
import com.vertica.dsi.exceptions.NumericOverflowException;
import com.vertica.dsi.exceptions.UtilsException;
import com.vertica.io.CopyErrorRequestMessage;
import com.vertica.io.MessageType;
import com.vertica.io.ProtocolStream;
import com.vertica.io.ReadyForQueryResponseMessage;
import com.vertica.io.ResponseMessage;
import com.vertica.io.SyncRequestMessage;
import com.vertica.io.TerminateRequestMessage;
import com.vertica.localization.VMessageKey;
import com.vertica.support.LogLevel;
import com.vertica.support.LogUtilities;
import com.vertica.support.Warning;
import com.vertica.support.WarningCode;
import com.vertica.support.exceptions.ClientInfoException;
import com.vertica.support.exceptions.DiagState;
import com.vertica.support.exceptions.ErrorException;
import com.vertica.support.exceptions.FailedPropertiesReason;
import com.vertica.support.exceptions.GeneralException;
import com.vertica.util.LRSException;
import com.vertica.util.LRSWork;
import com.vertica.util.ServerErrorData;
import com.vertica.util.TransactionStateException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents a connection between the driver and the server.
 */

public class VConnection extends DSIConnection {

	/**
	 * Used in {@link #setSessionLabel} to limit session labels to a max length
	 */
	private static final int MAX_LABEL_LENGTH = 255;

	/**
	 * Log file prefix to be used by any instances of this connection
	 */
	private static final String LOG_PREFIX_NAME = "vjdbc";

	/**
	 * Date format for the log file names
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT =
			new SimpleDateFormat("MM-dd_HH.mm.ss.SSSS"); // NOI18N

	// Connection counter for log file names
	private static final AtomicInteger s_connectionCounter =
			new AtomicInteger(0);

	/**
	 * The character set that the driver will tell the server to use. This
	 * will be null on machines that do
	 * not support UTF-8. Hopefully this is very rare.
	 */
	public static final String VERTICA_CHARSET;

	// Ensure we support UTF-8
	static {
		boolean ok = false;

		try {
			Charset.forName( "UTF-8"); // NOI18N

			"test".getBytes( "UTF-8"); // NOI18N

			ok = true;
		} catch( Exception e) {} // if anything goes wrong, UTF-8 is not supported

		VERTICA_CHARSET = ok ? "UTF-8" : null; // NOI18N
	}

	/**
	 * Logger for driver logging
	 */
	private DSILogger m_log;

	/**
	 * Log namespace
	 */
	private String m_logPackage;

	/**
	 * Output path of the log files
	 */
	private String m_logPath;

	/**
	 * Communication stream
	 */
	private ProtocolStream m_protocolStream;
	
	/**
	 * Used for queries issued internally by the connection, such as session
	 * and transaction settings.
	 */
	private SimpleQueryExecutor m_simpleQueryExecutor;

	/**
	 * Used to generate unique statement names
	 */
	private AtomicInteger m_statementCounter;

	// Connection settings
	private String m_host;
	private String m_dbname;
	private String m_user;
	private boolean m_useSSL;
	private String m_password;
	private int m_port;
	private int m_loginTimeout;
	private String m_sessionLabel;
	private boolean m_directBatchInsert;
	private long m_resultBufferSize;
	private boolean m_useThreePartNaming;
	private boolean m_stringBatchInsert;
	private boolean m_enableRoutableQueries;
	private boolean m_simpleQueriesOnly;
	private boolean m_failOnMultinodePlans;
	private int m_maxPooledConnections;
	private int m_maxPooledConnectionsPerNode;
	private int m_maxPooledConnectionUses;
	private int m_nodeDownWaitTime;
	private int m_metadataCacheLifetime;
	private String m_locale;
	private String m_connSettingsSql;

	// Whether the long string data types are enabled. If true (default), the
	// reported connection properties include the long string types.
	private boolean m_areLongStringEnabled = true;

	// Backup server nodes as given in the connection settings, and the same
	// list split into single nodes.
	private String m_backupServerNode;
	private String[] m_backupNodes = null;

	// Reflects the Connection property setting of the same name.
	private boolean m_connectionLoadBalance;

	// Reflects the Connection property setting of the same name.
	private VConnectionPropertyValue.AddressFamilyPreference m_preferredAddressFamily;

	// Turn on MARS (multiple active result sets)
	private boolean m_marsEnabled = false;

	// connection settings related to kerberos
	private String m_jaasConfigName;
	private String m_kerberosServiceName;
	private String m_kerberosHostName;

	// state variable to decide whether to use streaming batch inserts
	private boolean m_streamingBatchInsert = false;

	// state variable for Streaming Batch Insert Interruption
	private boolean m_interruptedSBI = false;

	// specifies the size of the streaming network buffer
	private int m_networkBufferSize;

	// Cancel key for the session.
	private int m_cancelKey;

	// Server process ID.
	private int m_serverProcId;

	// Format of the server version is MajorMinorPatchBuild.
	// Example: v7.0.2-1_c20150831 is 07.00.0201
	private String m_serverVersion = "00.00.0000"; // NOI18N

	// TRUE while a result is still being read from the server
	private boolean m_inLRS;

	// When in LRS, we cannot execute more queries. Thus, we queue the
	// LRS work here which will be processed as soon as LRS is finished.
	private List<LRSWork> m_lrsWorkQueue;

	// TRUE if the SDK is connected to a Vertica server
	private boolean m_isConnected;

	// Whether to use standard conforming strings for converting/storing strings
	private boolean m_useStandardConformingStrings;

	// Strict catalog filtering
	private boolean m_useStrictCatalogFiltering;

	// time zone check
	private boolean m_addTzToTimestampParameters;

	// TRUE while a transaction statement is executing.
	private boolean m_inTransactionAPICall;

	/**
	 * This value represents the current transaction state of the driver
	 */
	private boolean m_withinTransaction;

	/**
	 * Represents the current transaction state of the server, which
	 * is either Idle (I), Transactional (T), or
	 * AbortedTransactional (A)
	 */
    private char m_serverTransactionState;

	/**
	 * The current Executor which is receiving Copy In data
	 */
	private VQueryExecutor m_currentCopyExecutor;

	// Current open result if any
	private VResultSet m_currentOpenResult;

	/**
	 * The error data last received from the server, if any.
	 */
	private ServerErrorData m_currentServerError;

	// The connection lock, a fair reentrant lock used through lock() and
	// unlock().
	private ReentrantLock m_connectionLock;

	// Current statement that is executing if any
	private VStatement m_currentOpenStatement;

	// Variable containing the list of backup connection addresses (if any)
	private AddressList m_addressList;

	/**
	 * Locks the connection to ensure only one thread can execute on the
	 * connection at a time.
	 */

	public void lock() {
		m_connectionLock.lock();
	}

	/**
	 * Unlocks the connection to ensure another thread can execute on the
	 * connection.
	 */
	public void unlock() {
		m_connectionLock.unlock();
	}

	/**
	 * Initializes a new VConnection object with the given settings
	 * 
	 * @param environment
	 *            The environment associated with this connection. Note that this
	 *            ctor is not public as it is for internal SDK use only.
	 * @throws ErrorException if UTF-8 is not supported
	 */
	protected VConnection(VEnvironment environment) throws ErrorException {
		super( environment );

        if( VERTICA_CHARSET == null) {
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_NO_UTF8.toString());
        }

		// Before doing anything, let's get a log ready to log our messages.
		getConnectionLog();
		LogUtilities.logFunctionEntrance(m_log, environment);

		m_simpleQueryExecutor = new SimpleQueryExecutor( this);
		m_statementCounter = new AtomicInteger();
		m_lrsWorkQueue = new ArrayList<LRSWork>();
		m_connectionLock = new ReentrantLock(true);
	}

	/**
	 * Connects to the server with the given settings. The connection is
	 * closed again if anything fails.
	 */
	public void connect(ConnSettingRequestMap settings)
			throws BadAuthException, ErrorException {
		LogUtilities.logFunctionEntrance(m_log);

		boolean success = false;
		try {
			loadPreConnectSettings( settings);

			LogUtilities.logInfo(
					String.format( "Connecting as %s to %s on %s:%d", //NOI18N
							m_user, m_dbname, m_host, m_port), m_log);
			m_protocolStream = new ProtocolStream( this);
			try {
				m_protocolStream.initSession( m_password);
			} catch( IOException e) {
				String[] args = {m_host, String.format( "%d", m_port), //NOI18N
						e.getLocalizedMessage()};
				throw VDriver.s_vExceptionBuilder.createGeneralException( VMessageKey.ERROR_CONNECTION_FAILED.toString(),
						args);
			}
			m_isConnected = true;
			loadPostConnectSettings( settings);
			setConnectionProperties();
			success = true;

			// Everything succeeded, so turn on open/close checking
			m_protocolStream.enableOpenChecking();

		} finally {
			if( !success) {
				close();
			} else {
				LogUtilities.logInfo("Connection is ready", m_log);
			}
		}
	}

	/**
	 * Loads the given settings into this connection object. No
	 * communication with server is attempted in this method.
	 * 
	 * @param settings
	 *            The settings map which contains user supplied settings
	 */
	private void loadPreConnectSettings( ConnSettingRequestMap settings)
            throws GeneralException, BadAuthException {
		Variant s = getRequiredSetting( "host", settings);
        m_host = s.getString();

		s = getRequiredSetting( "database", settings);
        m_dbname = s.getString();

		s = getRequiredSetting( "user", settings);
        m_user = s.getString();

        s = getRequiredSetting( "password", settings);
        m_password = s.getString();

        s = null;
        try {
            s = getOptionalSetting( "port", settings);
            m_port = (s == null) ? 5433 :
                s.getInt();
        } catch( UtilsException e) {
            m_port = 5433;
            warnBadParameter( "port", s);
        }

        s = getOptionalSetting( "loglevel", settings);
        setLogLevel( (s == null) ? VConnectionPropertyValue.DEFAULT_LOG_LEVEL.toString():
        	s.getString());

        s = getOptionalSetting( "lognamespace",
                settings);
        setLogPackage( (s == null) ? "com.vertica":
        	s.getString());

        s = getOptionalSetting( "logpath", settings);
        setLogPath( (s == null) ? "" :
        	s.getString());

        try {
            s = getOptionalSetting( "resultbuffersize", settings);
            setResultBufferSize( (s == null) ? 8192L:
            	s.getLong());
        } catch( GeneralException | UtilsException e) {
            setResultBufferSize( 8192L);
            warnBadParameter( "resultbuffersize", s);
        }

        try {
            s = getOptionalSetting("logintimeout",
                    settings);
            setLoginTimeout((s == null) ? 0:
            	s.getInt());
        } catch( UtilsException e) {
            setLoginTimeout( 0);

            warnBadParameter( "logintimeout", s);
        }

        s = getOptionalSetting( "sessionlabel", settings);
        setSessionLabel( (s == null) ? ("jdbc-" + VDriver.DRIVER_VERSION + "-" + UUID.randomUUID().toString())
        	: s.getString());

        s = getOptionalSetting( "directbatchinsert", settings);
        setDirectBatchInsert( (s == null) ? false:
        	Boolean.parseBoolean(s.getString()));

        s = getOptionalSetting( "stringbatchinsert", settings);
        setStringBatchInsert( (s == null) ? true:
        	Boolean.parseBoolean(s.getString()));

        s = getOptionalSetting( "strictcatalogfiltering", settings);
        setUseStrictCatalogFiltering( (s == null) ? false:
        	Boolean.parseBoolean(s.getString()));

        s = getOptionalSetting( "addtztotimestampparameters", settings);
        setAddTzToTimestampParameters( (s == null) ? false:
        	Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "ssl", settings);
		setUseSSL( (s == null) ? false :
			Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "threepartnaming",
				settings);
		setUseThreePartNaming( (s == null) ? true :
			Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "backupservernode", settings);
		setBackupServerNode( (s == null) ? "" :
			s.getString());

		s = getOptionalSetting( "connectionloadbalance", settings);
		setConnectionLoadBalance( (s == null) ? false :
			Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "jaasconfigname", settings);
		setJAASConfigName( (s == null) ? "verticajdbc":
			s.getString());

		s = getOptionalSetting( "kerberosservicename", settings);
		setKerberosServiceName( (s == null) ? "vertica":
			s.getString());
		
		// Treat an empty Kerberos host name as if the property were unspecified.
		s = getOptionalSetting( "kerberoshostname", settings);
		setKerberosHostName( (s == null || s.getString().length()==0) ? m_host:
			s.getString());
		
		s = getOptionalSetting( "streamingbatchinsert", settings);
		setStreamingBatchInsert( (s == null) ? false:
			Boolean.parseBoolean(s.getString()));

		try {
			s = getOptionalSetting( "networkbuffersize", settings);
			setNetworkBufferSize( (s == null) ? 8192:
				s.getInt());
		} catch( UtilsException e) {
			setNetworkBufferSize( 8192);

			warnBadParameter( "networkbuffersize", s);
		}

		// Connection Pooling
		s = getOptionalSetting( "enableroutablequeries", settings);
		setEnableRoutableQueries((s == null) ? false
				:Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "simplequeriesonly", settings);
		setSimpleQueriesOnly((s == null) ? false
				:Boolean.parseBoolean(s.getString()));

		s = getOptionalSetting( "failonmultinodeplans", settings);
		setFailOnMultinodePlans((s == null) ? true
				:Boolean.parseBoolean(s.getString()));

		try {
			s = getOptionalSetting( "maxpooledconnectionuses", settings);
			setMaxPooledConnectionUses((s == null) ? 1000
					:s.getInt());
		} catch( UtilsException e) {
			setMaxPooledConnectionUses( 1000);

			warnBadParameter( "maxpooledconnectionuses", s);
		}

		try {
			s = getOptionalSetting( "maxpooledconnections", settings);
			setMaxPooledConnections((s == null) ? 20
					:s.getInt());
		} catch( UtilsException e) {
			setMaxPooledConnections( 20);

			warnBadParameter( "maxpooledconnections", s);
		}

		try {
			s = getOptionalSetting( "maxpooledconnectionspernode", settings);
			setMaxPooledConnectionsPerNode((s == null) ? 5
					:s.getInt());
		} catch( UtilsException e) {
			setMaxPooledConnectionsPerNode( 5);

			warnBadParameter( "maxpooledconnectionspernode", s);
		}

		try {
			s = getOptionalSetting( "metadatacachelifetime", settings);
			setMetadataCacheLifetime((s == null) ? 300
					:s.getInt());
		} catch( UtilsException e) {
			setMetadataCacheLifetime( 300);

			warnBadParameter( "metadatacachelifetime", s);
		}

		try {
			s = getOptionalSetting( "nodedownwaittime", settings);
			setNodeDownWaitTime((s == null) ? 60
					:s.getInt());
		} catch( UtilsException e) {
			setNodeDownWaitTime( 60);

			warnBadParameter( "nodedownwaittime", s);
		}
		
		// Preferred address family IP settings
		try {
			s = getOptionalSetting( "preferredaddressfamily", settings);
			setPreferredAddressFamily((s == null) ? VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY
					: VConnectionPropertyValue.AddressFamilyPreference.fromString( s.getString()));
		} catch( IllegalArgumentException e) {
			setPreferredAddressFamily( VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY);

			warnBadParameter( "preferredaddressfamily", s);
		}
		
		// Now that both m_host and m_port have values (defaults or user specified), create the list of backup addresses
		m_addressList =	new AddressList(this.m_host,this.m_port,this.m_backupNodes, m_preferredAddressFamily, this);

		s = getOptionalSetting( "mars", settings);
		if (s != null) {
			LogUtilities.logDebug("MARS is " + s.getString(), m_log);
			setMarsEnabled(Boolean.parseBoolean(s.getString()));
		}
		
		// Add initial value to the applicationname client info property
		if( m_clientInfoProperties != null) {
			m_clientInfoProperties.put( "APPLICATIONNAME", 
					new ClientInfoData( "APPLICATIONNAME", 
					255, null, "The name of the label of current connection."));	
		}
	}

	/**
	 * Loads settings that depend upon successfully communicating with the
	 * server. Assumes password reply was received.
	 * 
	 * @param settings
	 *            The settings map from user
	 * @throws ErrorException if changing the session features fails
	 */
	private void loadPostConnectSettings( ConnSettingRequestMap settings)
            throws ErrorException {
        Variant s = null;

        try {
        	setProperty( 139, new Variant( 0, m_user));
        } catch( BadAttrValException e) {
        	assert false;
        } catch( UtilsException e) {
        	assert false;
        }

        try {
            s = getOptionalSetting( "autocommit", settings);
            boolean autocommit = (s == null) ? true :
            	Boolean.parseBoolean( s.getString());
            Variant v = new Variant( 3, autocommit ? 1L : 0L);

            // Only push the setting to the server when autocommit is on;
            // otherwise record it in the SDK only.
            if (autocommit) {
                setProperty( 19, v);
            } else {
                setPropertySDKOnly( 19, v);
            }
        } catch( BadAttrValException | UtilsException e) {
            warnBadParameter( "autocommit", s);
        }

        try {
            s = getOptionalSetting( "readonly", settings);
            boolean readOnly = (s == null) ? false :
            	Boolean.parseBoolean( s.getString());
            Variant v = new Variant( 3, readOnly ? 1L : 0L);
            // Same handling as autocommit: only push to the server when
            // read only is requested.
            if (readOnly) {
                setProperty( 16, v);
            } else {
                setPropertySDKOnly( 16, v);
            }
        } catch( BadAttrValException | UtilsException e) {
            warnBadParameter( "readonly", s);
        }

        try {
            // Read committed is only recorded in the SDK; any other level
            // is sent to the server.
            s = getOptionalSetting( "transactionisolation",
                    settings);
            if( s != null && s.getLong() != 2L) {
        		int txnIsolation = s.getInt();
                Variant v = new Variant( 3, (long) txnIsolation);

                setProperty( 26, v);
            } else {
            	setPropertySDKOnly( 26,
						new Variant( 3, 2L));
            }
        } catch( BadAttrValException | UtilsException e) {
            warnBadParameter( "transactionisolation",
                    s);
        }

        s = getOptionalSetting( "locale", settings);
        if (s != null) {
        	setServerLocale(s.getString(), true);
        }

        s = getOptionalSetting( "searchpath", settings);
        setSearchPath((s == null) ? "" :
			s.getString(), true);

		s = getOptionalSetting("connsettings", settings);
		String connSettings = (s == null) ? "" : s.getString();
		setConnSettings(connSettings); // the sql is only executed when "connSettings" is set
		if (!"".equals(connSettings)) {
			m_simpleQueryExecutor.execute(connSettings, false);

		}

        try {
			setProperty( 20, new Variant( 3, 0L));
		} catch( BadAttrValException e) {
			assert false;
		} catch( UtilsException e) {
			assert false;
		}
	}


	/**
	 * Log, and post a warning for a bad connection property value. The default
	 * value will be used.
	 * 
	 * @param propertyKey to name in warning string
	 * @param propertyValue that is invalid (will be null if unspecified)
	 */
	private void warnBadParameter( String propertyKey, Variant propertyValue) {
		String s = getMessageSource().loadMessage( getLocale(), 101,
				VMessageKey.ERROR_ILLEGAL_PARAM_VALUE.toString(),
				new Object[] { new String[] { propertyKey , (propertyValue == null) ? "null" : propertyValue.getString()},
				false });
		LogUtilities.logWarning( s, m_log);
		getWarningListener().postWarning( new Warning( WarningCode.INVALID_CONNECTION_STRING_ATTRIBUTE, s));
	}


	/**
	 * Sets up the preset properties of the connection.
	 * 
	 * @throws ErrorException
	 */
	private void setConnectionProperties() throws ErrorException {

		try {
			setProperty(1, new Variant(0, "N"));
			setProperty(2, new Variant(0, "Y"));
			Long flags4 = 0x40L | 1L | 2L | 0x20L | 4L | 8L | 0x10L;
			setProperty(4, new Variant(3, flags4));
			setProperty(5, new Variant(3, 0L));
			Long flags6 = 0x20L | 8L | 0x8000L | 0x40L | 0x1000L | 0x40L | 0x200L | 0x2000L | 0x4000L | 0x100L;
			setProperty(6, new Variant(3, flags6));
			setProperty(140, new Variant(3, 2L));
			setProperty(141, new Variant(3, 3L));
			setProperty(7, new Variant(3, 0L));
			setProperty(8, new Variant(3, 1L));
			setProperty(10, new Variant(0, "."));
			setProperty(11, new Variant(0, "catalog"));
			setProperty(12, new Variant(3, 21L));
			setProperty(13, new Variant(0, ""));
			setProperty(14, new Variant(0, "Y"));
			setProperty(15, new Variant(3, 0L));

			// Shared values for the conversion properties
			Variant conversionsA = new Variant(3, 1597951L);
			Variant conversionsB = new Variant(3, 25087L);
			Variant conversionsC = new Variant(3, 25087L);
			long conversionsBase = 1831423L;
			Variant conversionsD = new Variant(3, conversionsBase);
			Variant conversionsLong = new Variant(3, conversionsBase | (m_areLongStringEnabled ? 512L : 0L));
			Variant longVarcharConversions = new Variant(3, 769L);
			Variant longStringConversions = new Variant(3, 262144L);
			Variant zeroValue = new Variant(3, 0L);
			setProperty(106, conversionsA);
			setProperty(107, new Variant(3, 3072L));
			setProperty(108, new Variant(3, 4353L));
			setProperty(109, conversionsD);
			setProperty(111, new Variant(3, 164097L));
			setProperty(112, conversionsC);
			setProperty(113, conversionsB);
			setProperty(114, conversionsB);
			setProperty(115, conversionsA);
			setProperty(116, new Variant(3, 549145L));
			setProperty(117, new Variant(3, 1138969L));
			setProperty(118, m_areLongStringEnabled ? longStringConversions : zeroValue);
			setProperty(119, m_areLongStringEnabled ? longVarcharConversions : zeroValue);
			setProperty(120, conversionsC);
			setProperty(121, conversionsB);
			setProperty(122, conversionsA);
			setProperty(123, new Variant(3, 1114369L));
			setProperty(124, new Variant(3, 229633L));
			setProperty(125, conversionsA);
			setProperty(126, new Variant(3, 0xc00L | (m_areLongStringEnabled ? 262144L : 0L)));
			setProperty(127, conversionsLong);
			setProperty(128, conversionsD);
			setProperty(130, conversionsLong);

			setProperty(28, new Variant(3, 2L));
			setProperty(29, new Variant(3, 0L));
			setProperty(30, new Variant(3, 0L));
			setProperty(31, new Variant(3, 0L));
			setProperty(32, new Variant(3, 0L));
			setProperty(27, new Variant(3, 3L));
			setProperty(33, new Variant(3, 3L));
			Long flags34 = 0x10L | 4L | 0x400L | 1L;
			setProperty(34, new Variant(3, flags34));
			setProperty(35, new Variant(3, 0L));
			setProperty(36, new Variant(3, 1L));
			setProperty(37, new Variant(3, 1L));
			setProperty(38, new Variant(3, 1L));
			setProperty(39, new Variant(3, 0L));
			setProperty(40, new Variant(0, "N"));
			Long flags43 = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L | 0x400L | 0x800L | 0x1000L | 0x2000L
					| 0x4000L | 0x8000L | 0x200L;
			setProperty(43, new Variant(3, flags43));
			setProperty(41, new Variant(0, VDriver.SERVER_PRODUCT_NAME));
			setProperty(42, new Variant(0, m_serverVersion));
			setProperty(44, new Variant(3, 0L));
			setProperty(45, new Variant(3, 2L));
			setProperty(46, new Variant(0, "N"));
			setProperty(47, new Variant(3, 0L));
			setProperty(48, new Variant(3, 0L));
			setProperty(49, new Variant(3, 0L));
			setProperty(50, new Variant(3, 0L));
			Long flags51 = 1L | 4L | 2L;
			setProperty(51, new Variant(3, flags51));
			Long flags52 = 1L | 4L | 2L;
			setProperty(52, new Variant(3, flags52));
			setProperty(53, new Variant(3, 0L));
			setProperty(54, new Variant(3, 1L));
			setProperty(1000, new Variant(5, (short) 1));
			setProperty(1001, new Variant(3, 0L));
			setProperty(142, new Variant(3, 0L));
			setProperty(143, new Variant(3, 0L));
			setProperty(55, new Variant(0, "Y"));
			setProperty(144, new Variant(3, 1L));
			setProperty(145, new Variant(3, 1L));
			setProperty(56, new Variant(3, 2L));
			setProperty(57, new Variant(2, '\u0004'));
			setProperty(58, new Variant(0, "\""));
			setProperty(59, new Variant(3, 0L));
			setProperty(146, new Variant(3, 0L));
			Long flags60 = 1L | 2L | 4L;
			setProperty(60, new Variant(3, flags60));
			setProperty(61, new Variant(0, "N"));
			setProperty(147, new Variant(3, 0L));
			setProperty(148, new Variant(3, 0L));
			setProperty(1002, new Variant(3, 0L));

			Character zeroChar = '\0';
			Character highBitChar = '\u0080';
			setProperty(63, new Variant(0, "Y"));
			setProperty(64, new Variant(3, 0L));
			setProperty(1004, new Variant(3, new Long(65000L)));
			setProperty(1005, new Variant(3, new Long(65000L)));
			setProperty(65, zeroValue);
			setProperty(66, new Variant(2, zeroChar));
			setProperty(67, zeroValue);
			setProperty(68, new Variant(2, highBitChar));
			setProperty(69, new Variant(2, zeroChar));
			setProperty(70, new Variant(2, zeroChar));
			setProperty(71, new Variant(2, zeroChar));
			setProperty(72, new Variant(2, zeroChar));
			setProperty(73, new Variant(2, '\u0640'));
			setProperty(74, new Variant(2, zeroChar));
			setProperty(75, new Variant(2, zeroChar));
			setProperty(76, new Variant(2, highBitChar));
			setProperty(77, new Variant(3, 0L));
			setProperty(78, new Variant(2, highBitChar));
			setProperty(79, new Variant(3, new Long(32000000L)));
			setProperty(80, new Variant(0, m_areLongStringEnabled ? "Y" : "N"));
			setProperty(81, new Variant(2, highBitChar));
			setProperty(82, new Variant(3, 0L));
			setProperty(83, new Variant(2, highBitChar));
			setProperty(84, new Variant(2, zeroChar));
			setProperty(85, new Variant(2, highBitChar));
			setProperty(86, new Variant(0, "Y"));
			setProperty(87, new Variant(0, "Y"));
			setProperty(88, new Variant(3, 1L));
			setProperty(89, new Variant(3, 1L));
			Long flags90 = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x40000L | 0x100L | 0x200L | 0x400L | 0x800L
					| 0x10000L | 0x100000L | 0x200000L | 0x400000L | 0x1000L | 0x2000L | 0x4000L | 0x8000L;
			setProperty(90, new Variant(3, flags90));
			setProperty(91, new Variant(5, (short) 1));
			Long flags92 = 0x40L | 4L | 0x20L | 1L | 8L | 0x10L | 2L;
			setProperty(92, new Variant(3, flags92));
			setProperty(93, new Variant(0, "Y"));
			setProperty(95, new Variant(3, 1L));
			setProperty(149, new Variant(3, 1L));
			setProperty(96, new Variant(0, "function"));
			setProperty(97, new Variant(0, "N"));
			setProperty(98, new Variant(2, '\u0004'));
			setProperty(150, new Variant(0, "N"));
			setProperty(99, new Variant(0, "schema"));
			setProperty(100, new Variant(3, 21L));
			setProperty(151, new Variant(0, "\\"));
			setProperty(101, new Variant(0, m_host));
			setProperty(102, new Variant(0, ""));
			setProperty(103, new Variant(3, 1L));
			setProperty(154, new Variant(3, 7L));
			setProperty(155, new Variant(3, 0L));
			setProperty(156, new Variant(3, 0L));
			Long flags159 = 0x400L | 0x40L | 0x800L | 0x20L | 0x100L | 0x10L;
			setProperty(159, new Variant(3, flags159));
			Long flags157 = 1L | 0x10L | 0x20L | 4L;
			setProperty(157, new Variant(3, flags157));
			Long flags158 = 0x800L | 0x1000L | 1L | 0x400L | 2L | 4L | 0x2000L | 0x80L;
			setProperty(158, new Variant(3, flags158));
			Long flags160 = 2L | 8L | 0x10L | 0x80L | 0x40L | 0x100L;
			setProperty(160, new Variant(3, flags160));
			setProperty(94, new Variant(0, "Y"));
			Long flags161 = 0x80L | 0x20L | 0x400L | 0x100L | 0x2000L | 0x1000L | 0x1000L | 0x10L;
			setProperty(161, new Variant(3, flags161));
			Long flags162 = 4L | 2L | 1L;
			setProperty(162, new Variant(3, flags162));
			Long flags163 = 1L | 2L | 8L | 0x10L | 0x20L | 0x40L | 0x80L;
			setProperty(163, new Variant(3, flags163));
			Long flags164 = 1L | 2L | 8L | 4L;
			setProperty(164, new Variant(3, flags164));
			setProperty(152, new Variant(3, 0L));
			setProperty(153, new Variant(3, 0L));
			Long flags104 = 0x2000L | 0x4000L | 0x100000L | 1L | 2L | 0x40L | 4L | 0x10L | 8L | 0x400000L | 0x800000L | 0x80L
					| 0x100L | 0x200L | 0x400L | 0x40000L | 0x800L | 0x1000L;
			setProperty(104, new Variant(3, flags104));
			setProperty(105, new Variant(3, 31L));
			setProperty(131, new Variant(3, 7L));
			setProperty(132, new Variant(0, "table"));
			long flags133 = 1L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L;
			setProperty(133, new Variant(3, flags133));
			setProperty(134, new Variant(3, flags133));
			Long flags135 = 0x20000L | 0x40000L | 0x80000L | 2L | 0x200L | 8L | 4L | 0x10L | 0x100000L | 0x400L | 0x800L
					| 0x20L | 1L | 0x40L | 0x1000L | 0x2000L | 0x4000L | 0x80L | 0x100L;
			setProperty(135, new Variant(3, flags135));
			setProperty(136, new Variant(2, '\u0003'));
			setProperty(137, new Variant(3, 10L));
			setProperty(138, new Variant(3, 3L));
		} catch (BadAttrValException e) {
			assert false : e.getMessage(); // shouldn't happen
		} catch (IncorrectTypeException e) {
			assert false : e.getMessage(); // shouldn't happen
		} catch (NumericOverflowException e) {
			assert false : e.getMessage(); // shouldn't happen
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}

	}

	public void close() {
		LogUtilities.logFunctionEntrance(m_log);
		disconnect();
	}

    /**
     * Disconnect from the server: sends a terminate message, closes the
     * protocol stream and marks the connection as closed.
     */
    public void disconnect() {
    	lock();
    	try {
	        LogUtilities.logFunctionEntrance( m_log);

	        if( !m_isConnected) {
	            return;
	        }

	        try {
	            m_protocolStream.sendMessage( new TerminateRequestMessage());
	            m_protocolStream.flush();
	        } catch( ErrorException e) {
	            LogUtilities.logError( e, m_log);
	        } finally {
	        	// This closes connection to the host.
	        	m_protocolStream.close();
	            try {
					setProperty( 20,
							new Variant( 3, 0L));
				} catch( BadAttrValException e) {
					assert false;
				} catch( ErrorException e) {
					assert false;
				} catch( IncorrectTypeException e) {
					assert false;
				} catch( NumericOverflowException e) {
					assert false;
				}
	            m_isConnected = false;
	        }
    	} finally {
    		unlock();
    	}
    }

    /**
     * Creates a new VStatement for this Connection
     * @return A new statement object for the connection. The statement object
     * is fully set up and ready for use
     * @throws ErrorException
     */
    public VStatement createStatement() throws ErrorException {
        LogUtilities.logFunctionEntrance( m_log);

        return new VStatement( this);
    }

	/**
	 * Returns the driver log
	 * @return the driver log file
	 */
	public DSILogger getConnectionLog() {
		if (m_log == null) {
			// SimpleDateFormat is not thread safe and the format is shared by all connections
			String logDate;
			synchronized (LOG_DATE_FORMAT) {
				logDate = LOG_DATE_FORMAT.format(new Date());
			}
			m_log = new DSILogger(
					LOG_PREFIX_NAME + "-" + s_connectionCounter.incrementAndGet() + "-" + logDate + ".log"); //NOI18N
		}

		return m_log;
	}

	/**
	 * Sets a connection property. Autocommit, transaction isolation and read
	 * only are also applied to the server session.
	 */
	@Override
	public void setProperty(int key, Variant v) throws BadAttrValException,
			ErrorException {
		try {

			// If we have autocommit, just run the transaction
			if (key == 19) {
				String autocommit = v.getLong() == 1 ? "on" : "off"; //NOI18N
				executeTransactionStatement( "set session autocommit to " + autocommit, true); //NOI18N
        	} else if( key == 26) {
        		if( v.getLong() == 1L) {
        	        m_simpleQueryExecutor.execute( "set session characteristics as transaction isolation level read uncommitted"); //NOI18N
        		} else if( v.getLong() == 2L) {
        	        m_simpleQueryExecutor.execute( "set session characteristics as transaction isolation level read committed");   //NOI18N
        		} else if( v.getLong() == 4L) {
        	        m_simpleQueryExecutor.execute( "set session characteristics as transaction isolation level repeatable read"); //NOI18N
        		} else if( v.getLong() == 8L) {
        	        m_simpleQueryExecutor.execute( "set session characteristics as transaction isolation level serializable"); //NOI18N
        		} else {
        			try {
        				v = new Variant(3, 2L); // fix to valid value
        			} catch (IncorrectTypeException | NumericOverflowException e) {} // shouldn't happen
				}
        	} else if( key == 16) {
        		if (v.getLong() == 1L) {
        			m_simpleQueryExecutor.execute("set session characteristics as transaction read only"); //NOI18N
        		} else if (v.getLong() == 0L) {
        			m_simpleQueryExecutor.execute("set session characteristics as transaction read write"); //NOI18N
        		} else {
        			assert false;
        		}
            }

            super.setProperty( key, v);
        } catch( IncorrectTypeException e) {
            assert false;
        }catch( NumericOverflowException e) {
            assert false;
        }
	}

    /**
     * Sets the given key and value in the SDK only, without propagating the
     * change to the server.
     * @param key the ID for the property to set
     * @param v the Variant value that we will update the value to
     */
    public void setPropertySDKOnly( int key, Variant v) {
    	try {
			super.setProperty( key, v);
		} catch( ErrorException e) {
			assert false;
		}
    }

	/**
	 * Verifies the connection settings and fills in their legal values and
	 * descriptions.
	 * 
	 * @param settings
	 *            receives input from the user
	 * @return collection of connection settings
	 * @throws BadAuthException
	 * @throws GeneralException
	 */
	public ConnSettingResponseMap updateConnectionSettings(
			ConnSettingRequestMap settings) throws BadAuthException,
			GeneralException {

		LogUtilities.logFunctionEntrance( m_log);
		ConnSettingResponseMap respSettings = new ConnSettingResponseMap();

		verifyRequiredSetting( "host", settings, respSettings);
		verifyOptionalSetting( "port", settings, respSettings);
		verifyRequiredSetting( "database", settings, respSettings);
		verifyRequiredSetting( "user", settings, respSettings);
		verifyRequiredSetting( "password", settings, respSettings);

		verifyOptionalSetting( "loglevel", settings, respSettings);
		verifyOptionalSetting( "logpath", settings, respSettings);
        verifyOptionalSetting( "lognamespace", settings, respSettings);

		verifyOptionalSetting( "autocommit", settings, respSettings);
        verifyOptionalSetting( "directbatchinsert", settings, respSettings);

		verifyOptionalSetting( "logintimeout", settings, respSettings);
		verifyOptionalSetting( "readonly", settings, respSettings);
		verifyOptionalSetting( "resultbuffersize", settings, respSettings);
		verifyOptionalSetting( "sessionlabel", settings, respSettings);
		verifyOptionalSetting( "ssl", settings, respSettings);
		verifyOptionalSetting( "threepartnaming", settings, respSettings);
		verifyOptionalSetting( "transactionisolation", settings, respSettings);

		verifyOptionalSetting( "connsettings", settings, respSettings);

		verifyOptionalSetting( "backupservernode", settings, respSettings);

		verifyOptionalSetting( "connectionloadbalance", settings, respSettings);
		verifyOptionalSetting( "jaasconfigname", settings, respSettings);
		verifyOptionalSetting( "kerberosservicename", settings, respSettings);
		verifyOptionalSetting( "kerberoshostname", settings, respSettings);
		verifyOptionalSetting( "streamingbatchinsert", settings, respSettings);

		verifyOptionalSetting( "enableroutablequeries", settings, respSettings);
		verifyOptionalSetting( "failonmultinodeplans", settings, respSettings);
		verifyOptionalSetting( "maxpooledconnectionuses", settings, respSettings);
		verifyOptionalSetting( "maxpooledconnections", settings, respSettings);
		verifyOptionalSetting( "maxpooledconnectionspernode", settings, respSettings);
		verifyOptionalSetting( "metadatacachelifetime", settings, respSettings);
		verifyOptionalSetting( "nodedownwaittime", settings, respSettings);
		verifyOptionalSetting( "preferredaddressfamily", settings, respSettings);
		verifyOptionalSetting( "mars", settings, respSettings);

		// Load information about the verified connection settings
		Iterator iter = respSettings.getKeysIterator();
		while (iter.hasNext()) {
			String curKey = (String) iter.next();
			ConnectionSetting setting = respSettings.getProperty(curKey);

			// set legal values, if any
			ArrayList legalValues = VConnectionPropertyKey.getLegalValueVariants(curKey);
			if (legalValues != null) {
				setting.setValues( legalValues);
			}

			// set label i.e. description from the property
			setting.setLabel( VConnectionPropertyKey.getProperyDescription( curKey));
		}

		return respSettings;
	}

    // Transaction methods

    /**
     * Starts a new transaction explicitly.
     * @throws GeneralException
     */
    @Override
    public void beginTransaction() throws GeneralException
    {
        LogUtilities.logFunctionEntrance(m_log);
        m_withinTransaction = true;
    }

    /**
     * Returns whether the connection is within a transaction or not
     * @return whether the connection is within a transaction or not
     */
    public boolean withinTransaction() {
        return m_withinTransaction;
    }

    /**
     * Commit the current transaction.
     * @throws ErrorException if the commit fails
     */
    @Override
    public void commit() throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_log);

    	executeTransactionStatement( "commit", true);
	}

    /**
     * Rollback the current transaction.
     * @throws ErrorException if the transaction cannot be rolled back
     */
    @Override
    public void rollback() throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_log);

    	try {
    		endCurrentCopy();
    	} catch( ErrorException e) {
    		//Rollback should not be affected by Streaming Batch Insert Interruption
    		m_interruptedSBI = false;
    		handleError( false, e);
    	}
    	executeTransactionStatement( "rollback", true);
	}

	@Override
    public void createSavepoint( String name) throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_log, name);
    	executeTransactionStatement( "savepoint " + quoteIdentifier( name), false); //NOI18N
    }

	@Override
    public void releaseSavepoint( String name) throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_log, name);
    	executeTransactionStatement( "release savepoint " + quoteIdentifier( name), false); //NOI18N

    }

	@Override
    public void rollback( String name) throws ErrorException {
    	LogUtilities.logFunctionEntrance(m_log, name);
    	try {
    		endCurrentCopy();
    	} catch( ErrorException e) {
    		//Rollback should not be affected by Streaming Batch Insert Interruption
    		m_interruptedSBI = false;
    		handleError( false, e);
    	}
    	executeTransactionStatement( "rollback to " + quoteIdentifier( name), true);
    }

	// Special purpose quoting function: identifiers that are already complete
	// quoted identifiers are left as they are, others are quoted.
	private String quoteIdentifier(String rawIdentifier) {
		String quoted = rawIdentifier;
		if (!isQuotedIdentifier(rawIdentifier)) {
			quoted = "\"" + rawIdentifier.replace("\"", "\"\"") + "\""; //NOI18N
		}
		return quoted;
	}

	// True if the text is a single double-quoted identifier whose inner double
	// quotes are all doubled.
	private boolean isQuotedIdentifier(String identifier) {
		if (identifier.length() < 2 || !identifier.startsWith("\"") || !identifier.endsWith("\"")) { //NOI18N
			return false;
		}
		String inner = identifier.substring(1, identifier.length() - 1);
		return !inner.replace("\"\"", "").contains("\""); //NOI18N
	}

	// Make sure only the connection or the statement can run this at any one time
	private void executeTransactionStatement(String sql, boolean closeOpenResults) throws ErrorException {
		lock();
		try {
			// Ensure that we are executing a single query
	        assert(!m_inTransactionAPICall);

	        while( closeOpenResults && inLRS()) {
	        	assert (m_currentOpenResult != null);
	            m_currentOpenResult.close();
	        }
	        m_inTransactionAPICall = true;
	        m_simpleQueryExecutor.execute( sql);
		} finally {
			m_inTransactionAPICall = false;
			unlock();
		}
    }

	public boolean inTransactionAPICall() {
		return m_inTransactionAPICall;
	}

	/**
	 * Cancel the currently running statement if it matches the given statement
	 * @param stmt the statement to potentially cancel
	 * @throws ErrorException
	 * 
	 */
	public void cancelCurrentStatement(VStatement stmt) throws ErrorException {
		LogUtilities.logFunctionEntrance( m_log);

		VStatement curStmt = getCurrentStatement();
		VResultSet result = getCurrentResult();
		
		if (curStmt == stmt || (result != null && result.getParentStatement() == stmt)) {
			m_protocolStream.cancelCurrentStatement();
		}
	}

    /**
     * Set whether or not the server supports long string columns.
     * @param enabled
     */
    public void setLongStringsEnabled( boolean enabled) {
        m_areLongStringEnabled = enabled;
   	}

    /**
     * Sets the server version, which is in the form 'vX.Y.ZZ-BB_ABCDEFG.'
     * X represents Major (used in this method), Y = Minor (used),
     * ZZ = Patch (used), BB = Build (used), and ABCDEFG is internal build
     * information, which is currently unused.
     * @param serverVersion in the form vX.Y.ZZ-BB_ABCDEFG
     */
    public void setServerVersion( String serverVersion) {
    	try {
	    	// Parse the server version. The string looks like: vX.Y.ZZ-BB or vXX.YY.ZZ-BB
	    	// We only want the values X or XX, YY, ZZ and BB
	    	String splitVersion[] = serverVersion.substring(1).split("[.]"); //NOI18N
	    	int major = tryParseInt( splitVersion[0]);
	    	int minor = tryParseInt( splitVersion[1]);
	    	int patch = 0;
	    	int build = 0;

	    	// Get patch and build, and remove the build info
	    	if (splitVersion.length > 2) {
	    		String splitPatch[] = splitVersion[2].split("-"); //NOI18N

	    		if (splitPatch.length > 0) {
	    			patch = tryParseInt( splitPatch[0]);
	    		}
	    		if (splitPatch.length > 1) {
	    			String splitBuild = splitPatch[1].split("_")[0]; //NOI18N
	    			build = tryParseInt(splitBuild);
	    			// The build number reported should only be two digits
	    			if (build < 0 || build > 99) {
	    				build = 0;
	    			}
	    		}
	    	}

	    	// Our server version number string is thus: XX.YY.ZZBB
	    	m_serverVersion = String.format("%02d.%02d.%02d%02d", major, minor, patch, build); //NOI18N
	    } catch (Exception e) {
	    	LogUtilities.logError( "Could not parse the server version string. Server version will " +
	    			"remain " + m_serverVersion,  m_log);
	    }

        LogUtilities.logInfo( "Server version is " + m_serverVersion,  m_log); //NOI18N
    }

    // Utility method to try to parse the int and return 0 if it fails
    private int tryParseInt(String intString) {
    	int value = 0;
    	try {
    		value = Integer.parseInt( intString);
    	} catch (NumberFormatException e) {
    		LogUtilities.logError( e, m_log);
    	}
    	return value;
    }

    public final ProtocolStream getProtocolStream() {
        return m_protocolStream;
    }

    /**
     * Are we in the middle of processing LRS classes?
     * @return the LRS state <strong>if the connection is not closed</strong>.
     * If the connection is closed, the LRS state is false.
     */
    public boolean inLRS()
    {
        return m_inLRS && m_isConnected;
    }

    /**
     * Sets the open LRS state.
     * @param value whether or not we are in LRS state
     */
    public void setInLRS( boolean value)
    {
        if (value != m_inLRS )
        	LogUtilities.logInfo( "LRS mode " + (value ? "enabled." : "disabled."), m_log); //NOI18N

        m_inLRS = value;
    }

    /**
     * Execute any queued work. The queue is cleared afterwards, even if a
     * job fails.
     * @throws ErrorException
     */
    public void executeLRSWorkQueue() throws ErrorException
    {
        try
        {
            for (LRSWork curJob : m_lrsWorkQueue)
            {
                curJob.execute();
            }
        }
        finally
        {
            m_lrsWorkQueue.clear();
        }
    }

    public void enqueueLRSWork(LRSWork work)
    {
        m_lrsWorkQueue.add(work);
    }


    /**
     * Ensures that the connection is not in LRS mode. If it is, an exception
     * is thrown.
     * @param message the message to use
     * @param resultBufferSize unused
     * @throws LRSException if a result is still being read
     * @throws ErrorException
     */
    public void ensureNotInLRS( String message, long resultBufferSize)
    	throws LRSException, ErrorException {
    	lock();
    	try {
    		// Try to finish reading the open result first
    		if( m_currentOpenResult != null) {
                m_currentOpenResult.tryFinishReadingResult();
    		}
            if( m_inLRS) {
                assert m_currentOpenResult != null;
                throw new LRSException( message, m_currentOpenResult.getResultBufferSize());
            }
    	} finally {
    		unlock();
    	}
    }


    /**
     *  Sets the Executor that is currently receiving copy in data.
     *  @param e the Executor will be set to receive Copy In data
     */
    public void setCurrentCopy( VQueryExecutor e) throws GeneralException
    {
    	LogUtilities.logFunctionEntrance(m_log, e);

    	m_currentCopyExecutor = e;
    }

    public void endCurrentCopy() throws ErrorException {
    	// Reset Streaming Batch Insert Interruption state
		m_interruptedSBI=false;
    	try
    	{
    		if( m_currentCopyExecutor != null) {

    			if( m_streamingBatchInsert &&
    			      m_currentCopyExecutor instanceof VStreamQueryExecutor &&
    				  !((VStreamQueryExecutor)m_currentCopyExecutor).getInExecuteBatch() &&
    				  ((VStreamQueryExecutor)m_currentCopyExecutor).getBatchCount() > 0 // only when rows are batched
    			) {
    				// A streaming batch insert outside executeBatch was interrupted.
    				m_interruptedSBI =true;
    				throw new ErrorException( DiagState.DIAG_FUNC_SQNCE_ERR,
    						101,
    						VMessageKey.ERROR_STREAMING_BATCH_INSERT_INTERRUPTED.toString());
    			}
    			m_currentCopyExecutor.endCopy();
    		}
    	}
    	finally
    	{
            // Keep the executor when a streaming batch insert was interrupted.
    		if( !m_interruptedSBI) {
        		m_currentCopyExecutor = null;
    		}

    	}
    }

    public void abortCurrentCopy() throws ErrorException {
        m_protocolStream.sendMessage( new CopyErrorRequestMessage(null));
    }

    public VQueryExecutor getCurrentCopyExecutor()
    {
        return m_currentCopyExecutor;
    }


    /**
     * Sets the error data returned from the server.
     * @param data the data to set as the last server data
     */
    public void setCurrentServerErrorData(ServerErrorData data)
    {
        m_currentServerError = data;
    }


    /**
     * Returns the error data returned from the server.
     * @return the last received server data
     */
    public ServerErrorData getCurrentServerErrorData()
    {
        return m_currentServerError;
    }

    /**
     * Error handler to resynchronize with the server. On a fatal server error
     * the connection is closed.
     * 
     * @param sendSyncOverride if true we will be sending a Sync, but don't send a Sync in all cases as we might be still waiting for further messages
     * @param e the exception that occurred
     * @throws ErrorException if resynchronizing fails; the connection is closed then
     */
    public void handleError(boolean sendSyncOverride, ErrorException e) throws  ErrorException
    {
    	// Synchronize here so transactions can occur properly off of separate threads.
    	lock();
    	try {
    		LogUtilities.logError(e, m_log);

    		// LRS errors, transaction state errors and interrupted streaming
    		// batch inserts are not handled here.
    		if (e instanceof LRSException || e instanceof TransactionStateException || m_interruptedSBI ) {
    			return;
    		}

    		try {
    			
    			//
    			// Depending on the severity of the error, either close the
    			// connection, or resynchronize with the server.
    			//
    			boolean requestRollback = false;

    			if( m_currentServerError != null) {
    				String serverSeverity = m_currentServerError.getSeverity();
    				if ("FATAL".equalsIgnoreCase( serverSeverity)) {
    					close();
    					return;
    				}
    				requestRollback =
    						"ROLLBACK".equalsIgnoreCase( serverSeverity);
    			} else if( getCurrentCopyExecutor() != null) {
    				// Non-server error during a copy: report it to the server
    				// instead of sending a Sync.
    				sendSyncOverride = false;
    				Throwable t = e;
    				if (e.getCause() != null) {
    					t = e.getCause();
    				}
					m_interruptedSBI=false;
    				m_protocolStream.sendMessage( new CopyErrorRequestMessage(t));
    			} else {
    				sendSyncOverride = true;
    			}
    			if( sendSyncOverride) {
    				m_protocolStream.sendMessage( new SyncRequestMessage());
    				m_protocolStream.flush();
    			}

    			// Read until the server is ready for the next query.
    			ResponseMessage response = m_protocolStream.readMessage();
                while (!response.getType().equals(MessageType.ReadyForQuery)) {
                    response =  m_protocolStream.readMessage();
                }
                
                // Reset the LRS flag, the copy executor, the current result and the error data
                setInLRS( false);
                setCurrentCopy( null);
                setCurrentResult( null);
                setCurrentServerErrorData( null);

                // set the transaction state
                setServerTxnState( ((ReadyForQueryResponseMessage) response).getTxnState(), true, requestRollback);
    			
    		} catch (TransactionStateException transactionException) {
    			assert(false) : transactionException.getMessage();
    			return;
    		} catch( ErrorException ex) {
    			LogUtilities.logError( ex, m_log);
    			close();
    			throw ex;
    		}
    	} finally {
    		unlock();
    	}
    }

    /**
     * Make a new statement name.
     * 
     * @return statement name
     */
    public String makeStatementName() {
        return "s" + m_statementCounter.incrementAndGet(); //NOI18N
    }

	public VMetadataSource getMetadataSource(MetadataSourceID metadataSourceID, Map<MetadataSourceColumnTag, String> columnTags,
			String columnSchemaName, String columnTableName, boolean isCatalogFunction) throws ErrorException {
		return new VMetadataSource( this, metadataSourceID, columnTags, columnSchemaName, columnTableName, isCatalogFunction);
	}

    /**
     * Returns the transaction state listener of the connection.
     * 
     * @return transaction listener, or null if we do not have one
     */
    public ITransactionStateListener getTransactionStateListener() {
		return m_transactionListener;
	}

    /**
     * Set the result that is open. This allows resuming a result.
     * @param result the set of results 
     */
    public void setCurrentResult( VResultSet result)
    {
        LogUtilities.logFunctionEntrance( m_log, result);

        this.m_currentOpenResult = result;
    }

    /**
     * Return the ResultSet that is currently open.
     * @return null if no result set is active.
     */
    public VResultSet getCurrentResult()
    {
        return m_currentOpenResult;
    }
    
    /**
     * Return the Statement that is currently open.
     * @return null if no statement is active.
     */
    public VStatement getCurrentStatement() {
        return m_currentOpenStatement;
    }

    /**
     * Sets the current open statement for this connection
     * @param stmt the Statement resource we consider to be open
     */
    public void setCurrentStatement( VStatement stmt) {
        LogUtilities.logFunctionEntrance( m_log, stmt);

        this.m_currentOpenStatement = stmt;
    }


    /**
     * Sets the txn state of the session, and if specified, notifies the listener
     * @param state the txn state to set
     * @param shouldNotify whether or not we wish to notify the listener upon completion
     * @param wasRollbackRequested whether or not we should inform the listener that we have requested a rollback
     * @throws TransactionStateException
     */
    public void setServerTxnState( char state, boolean shouldNotify, boolean wasRollbackRequested) throws TransactionStateException {

        if (m_serverTransactionState != state) {
            m_serverTransactionState = state;
            m_withinTransaction = (m_serverTransactionState == 'T');
            try {
	            if( shouldNotify && !isAutoCommitEnabled() && m_serverTransactionState == 'I') {
	                if( wasRollbackRequested) {
	                    getTransactionStateListener().notifyRollback();
	                } else {
	                    getTransactionStateListener().notifyCommit();
	                }
	            }
            } catch (ErrorException ex) {
            	throw new TransactionStateException(ex);
            }
        }
    }

    /**
     * Returns the server state
     * @return the server state
     */
    public char getServerTxnState() {
        return m_serverTransactionState;
    }

    /**
     * Is autocommit currently turned on?
     * @return true if and only if autocommit is currently on.
     */
    public boolean isAutoCommitEnabled()
    {
        try {
            return getProperty( 19).getLong() == 1;
        } catch( IncorrectTypeException | BadPropertyKeyException e) {
            // do nothing
        } catch( ErrorException | NumericOverflowException e) {
            // should not happen
        }

        assert(false);
        return false;
    }

    /**
     * Is read only currently turned on?
     * @return true if and only if read only is currently on.
     */
    public boolean isReadOnly()
    {
        try {
            return getProperty( 16).getLong() == 1;
        } catch( IncorrectTypeException | BadPropertyKeyException e) {
            // do nothing
        } catch( ErrorException | NumericOverflowException e) {
            // should not happen
        }

        assert(false);
        return false;
    }

	public String getDatabaseName() {
		return m_dbname;
	}

    public String getHost() {
        return m_host;
    }

	public String getLogPath() {
		return m_logPath;
	}

	public void setLogPath(String path) {
		m_logPath = path;
	}

	public int getLoginTimeout() {
		return m_loginTimeout;
	}

	public void setLoginTimeout( int m_loginTimeout) {
        LogUtilities.logInfo( "Login timeout set to " + m_loginTimeout, m_log); //NOI18N

		this.m_loginTimeout = m_loginTimeout;
	}

	public void setSessionLabel( String label) {

		//Limit label to MAX_LABEL_LENGTH characters
		if (label.length() > MAX_LABEL_LENGTH) {
		    label = label.substring( 0, MAX_LABEL_LENGTH);
		}


        LogUtilities.logInfo( "Session label is " + label, m_log);
		this.m_sessionLabel = label;
	}

	public String getSessionLabel() {
		return m_sessionLabel;
	}

	public boolean getSSLEnabled() {
		return m_useSSL;
	}


	public String getPassword() {
		return m_password;
	}

	public int getTxnIsolation() {
		try {
			return getProperty( 26).getInt();
		} catch( Exception e) {
			// Our default txn isolation, read committed
			return 2;
		}
	}

	public void setLogLevel( String logLevel) {

        LogUtilities.logInfo( "Log level set to " + logLevel, m_log);

		m_log.setLogLevel( LogLevel.getLogLevel( logLevel));
	}

	public String getLogLevel() {
		return m_log.getLogLevel().toString();
	}

	public void setLogPackage( String logPackage) {

        LogUtilities.logInfo( "Log package set to " + logPackage, m_log);

		m_logPackage = logPackage;
		m_log.setLogPackage( m_logPackage);
	}

	public String getLogNamespace() {
		return m_logPackage;
	}

    public void setServerLocale( String locale, boolean execConditional)
            throws ErrorException {
		if( execConditional) {
			m_simpleQueryExecutor.execute( "set locale to '" + String.valueOf( locale).replace( "'", "''") + "'"); //NOI18N
		}
		m_locale = locale;
	}

    public String getServerLocale() {
		return m_locale;
	}

	public void setUseStrictCatalogFiltering(boolean useStrictCatalogFiltering) {

        LogUtilities.logInfo("Strict catalog filtering " //NOI18N
                + (useStrictCatalogFiltering ? "enabled." //NOI18N
                        : "disabled."), m_log); //NOI18N

		m_useStrictCatalogFiltering = useStrictCatalogFiltering;
	}

	public boolean getUseStrictCatalogFiltering() {
		return m_useStrictCatalogFiltering;
	}

	public void setAddTzToTimestampParameters(boolean addTzToTimestampParameters) {

        LogUtilities.logInfo("AddTzToTimestampParameters" //NOI18N
                + (addTzToTimestampParameters ? "enabled." //NOI18N
                        : "disabled."), m_log); //NOI18N

		m_addTzToTimestampParameters = addTzToTimestampParameters;
	}

	public boolean getAddTzToTimestampParameters() {
		return m_addTzToTimestampParameters;
	}

	public boolean getDirectBatchInsert() {
		return m_directBatchInsert;
	}

	public void setDirectBatchInsert( boolean directBatchInsert) {

		LogUtilities.logInfo( "Direct batch insert " + (directBatchInsert ? "enabled." : "disabled."), m_log); //NOI18N

		m_directBatchInsert = directBatchInsert;
	}

	public long getResultBufferSize() {
		return m_resultBufferSize;
	}

	public void setResultBufferSize( long resultBufferSize) throws GeneralException {
		if( resultBufferSize <= 0) {
			resultBufferSize = Long.MAX_VALUE;
		}

		// Log if the value has changed
		if( m_resultBufferSize != resultBufferSize)
		    LogUtilities.logInfo( "ResultBufferSize set to " + resultBufferSize, m_log);

		m_resultBufferSize = resultBufferSize;
	}

	public String getServer() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public boolean useStandardConformingStrings() {
		return m_useStandardConformingStrings;
	}

	public void setUseStandardConformingStrings( boolean val) {

    	LogUtilities.logInfo( "Standard conforming strings " + (val ? "enabled." : "disabled."), m_log); //NOI18N

		m_useStandardConformingStrings = val;
	}

	public void setEnableRoutableQueries( boolean enable) {
		LogUtilities.logInfo( "Routable queries " + (enable ? "enabled." : "disabled."), m_log); //NOI18N

		m_enableRoutableQueries = enable;
	}

	public void setSimpleQueriesOnly( boolean enable) {
		m_simpleQueriesOnly = enable;
	}

	public void setFailOnMultinodePlans( boolean enable) {
		LogUtilities.logInfo( "FailOnMultiNodePlans " + (enable ? "enabled." : "disabled."), m_log); //NOI18N

		m_failOnMultinodePlans = enable;
	}

	public void setMaxPooledConnections( int max) {
		if( max < 0) {
			max = 20;
		} else if ( max == 0) {
			max = Integer.MAX_VALUE;
		}

		LogUtilities.logInfo( "MaxPooledConnections set to " + max, m_log);

		m_maxPooledConnections = max;
	}

	public void setMaxPooledConnectionsPerNode( int max) {
		if( max < 0) {
			max = 5;
		} else if ( max == 0) {
			max = Integer.MAX_VALUE;
		}

		LogUtilities.logInfo( "MaxPooledConnectionsPerNode set to " + max, m_log);

		m_maxPooledConnectionsPerNode = max;
	}

	public void setMaxPooledConnectionUses( int max) {
		if( max < 0) {
			max = 1000;
		} else if ( max == 0) {
			max = Integer.MAX_VALUE;
		}

		LogUtilities.logInfo( "MaxPooledConnectionUses set to " + max, m_log);

		m_maxPooledConnectionUses = max;
	}

	public void setNodeDownWaitTime( int max) {
		if( max < 0) {
			max = 60;
		} else if ( max == 0) {
			max = Integer.MAX_VALUE;
		}

		LogUtilities.logInfo( "NodeDownWaitTime set to " + max, m_log);

		m_nodeDownWaitTime = max;
	}

	public void setMetadataCacheLifetime( int max) {
		if( max < 0) {
			max = 300;
		}

		LogUtilities.logInfo( "MetadataCacheLifeTime set to " + max, m_log);

		m_metadataCacheLifetime = max;
	}

	public void setPreferredAddressFamily( VConnectionPropertyValue.AddressFamilyPreference value) {
		m_preferredAddressFamily = value;
		LogUtilities.logInfo( "PreferredAddressFamily set to " + m_preferredAddressFamily, m_log); //NOI18N
	}
	
	public VConnectionPropertyValue.AddressFamilyPreference getPreferredAddressFamily() {
		return m_preferredAddressFamily;
	}
	
	public void setMarsEnabled( boolean enable) {
		if (m_marsEnabled != enable) {
			m_marsEnabled = enable;
			LogUtilities.logInfo( "Mars set to " + ((enable) ? "on" : "off"), m_log); //NOI18N
		} else {
			LogUtilities.logInfo( "Mars unchanged: it is already " + ((enable) ? "on" : "off"), m_log); //NOI18N
		}
	}

	/**
	 * Changes the MARS session parameter on the server if the requested value
	 * differs from the connection setting.
	 * 
	 * @param enable the MARS property to set
	 * @throws ErrorException thrown if we cannot execute the set property statement
	 */
	public void setServerMarsEnabled( boolean enable) throws ErrorException {
		if( enable != m_marsEnabled) {
			m_simpleQueryExecutor.execute( "set mars to " + ((enable) ? "on" : "off")); //NOI18N
			LogUtilities.logInfo( "Mars session parameter changed to " + ((enable) ? "on" : "off"), m_log); //NOI18N
		}
	}

	public boolean getMarsEnabled() {
		return m_marsEnabled;
	}

	public boolean getEnableRoutableQueries() {
		return m_enableRoutableQueries;
	}

	public boolean getSimpleQueriesOnly() {
		return m_simpleQueriesOnly;
	}

	public boolean getFailOnMultiNodePlans() {
		return m_failOnMultinodePlans;
	}

	public int getMaxPooledConnections() {
		return m_maxPooledConnections;
	}

	public int getMaxPooledConnectionsPerNode() {
		return m_maxPooledConnectionsPerNode;
	}

	public int getMaxPooledConnectionUses() {
		return m_maxPooledConnectionUses;
	}

	public int getNodeDownWaitTime() {
		return m_nodeDownWaitTime;
	}

	public int getMetadataCacheLifetime() {
		return m_metadataCacheLifetime;
	}

    public String getCatalogName()  {
    	// The quoted database name with three part naming, otherwise the NULL string
        return m_useThreePartNaming ? "'" + m_dbname + "'" : "NULL";
    }

    public boolean getUseThreePartNaming() {
        return m_useThreePartNaming;
    }

    public void setUseThreePartNaming( boolean enable) {
    	LogUtilities.logInfo( "Three part naming " + (enable ? "enabled." : "disabled."), m_log); //NOI18N

        m_useThreePartNaming = enable;

        try {
	    	if( m_useThreePartNaming) {
    			setProperty( 9, new Variant( 0, "Y"));
    			setProperty( 22, new Variant( 0, m_dbname));
    		} else {
    			setProperty( 9, new Variant( 0, "N"));
    			setProperty( 22, new Variant( 0, null));
    		}
        } catch( Exception e) {
    		assert false : e.getMessage(); // should never happen: settings are hard coded
        }
    }

    /**
     * Sets the host name that the connection will connect to.
     * @param host the host name of the Vertica server
     */
    public void setHost( String host)
    {
    	m_host = host;
    }

    /**
     * Sets the port number that we will be using to connect to the Host.
     * @param port the port of the Vertica server
     */
    public void setPort( int port)
    {
    	m_port = port;
    }

    /**
     * Returns the list of addresses used for backup connections
     * @return the address list
     */
    public AddressList getAddressList()
    {
    	return m_addressList;
    }

    public void setBackupServerNode(String backupServerNode){
        LogUtilities.logInfo("Backup server node set to " + backupServerNode, m_log); //NOI18N
        m_backupServerNode = backupServerNode;

        if (backupServerNode.equals("")) {
            m_backupNodes = new String[0];
        } else {
            m_backupNodes = m_backupServerNode.split(","); //NOI18N
        }

    }

    public String getBackupServerNode()
    {
        return m_backupServerNode;
    }

    public String[] getBackupNodes() {
    	return m_backupNodes;
    }

    public void setConnectionLoadBalance(boolean connectionLoadBalance) {
    	LogUtilities.logInfo("Connection load balancing "  //NOI18N
                + (connectionLoadBalance ? "enabled." //NOI18N
                        : "disabled."), m_log); //NOI18N

    	m_connectionLoadBalance = connectionLoadBalance;
    }

    public boolean getConnectionLoadBalance()
    {
        return m_connectionLoadBalance;
    }

    public void setJAASConfigName(String jaasConfigName){
        LogUtilities.logInfo("JAAS config name set to " + jaasConfigName, m_log); //NOI18N
        m_jaasConfigName = jaasConfigName;
    }

    public String getJAASConfigName()
    {
        return m_jaasConfigName;
    }

    public void setKerberosServiceName(String kerServiceName){
        LogUtilities.logInfo("Kerberos service set to " + kerServiceName, m_log); //NOI18N
        m_kerberosServiceName = kerServiceName;
    }

    public String getKerberosServiceName()
    {
        return m_kerberosServiceName;
    }

    public void setKerberosHostName(String kerHostName){
        LogUtilities.logInfo("Kerberos host set to " + kerHostName, m_log); //NOI18N
        m_kerberosHostName = kerHostName;
    }

    public String getKerberosHostName()
    {
        return m_kerberosHostName;
    }

    public void setStreamingBatchInsert(boolean streamingBatchInsert) {

        LogUtilities.logInfo("Streaming batch inserts "  //NOI18N
                + (streamingBatchInsert ? "enabled." //NOI18N
                        : "disabled."), m_log); //NOI18N

    	m_streamingBatchInsert = streamingBatchInsert;
    	String v = (m_streamingBatchInsert ? "Y" : "N");
        try {
	        setProperty( 1006, new Variant( 0, v));
        } catch( Exception e) {
      		assert false : e.getMessage(); // should never happen: settings are hard coded
        }
    }

    public boolean getStreamingBatchInsert() {
    	return m_streamingBatchInsert;
    }

    /**
     * Set network buffer size for streaming inserts
     *
     */
    public void setNetworkBufferSize (int networkBufferSize){
    	m_networkBufferSize= (networkBufferSize >0) ? networkBufferSize :
    							8192;

    	if( m_networkBufferSize != 8192) {
    	    LogUtilities.logInfo( "NetworkBufferSize set to " + networkBufferSize, m_log);
    	}
    }

    /**
     * Get network buffer size for streaming inserts
     */
    public int getNetworkBufferSize (){
    	return this.m_networkBufferSize;
    }

	/**
	 * Supplies connection settings sql statement that has been executed on the
	 * server.
	 * 
	 * @param connSettingsSql
	 *            connection setting sql statement that has been executed on the
	 *            server
	 */
	public void setConnSettings( String connSettingsSql) {
		if (!"".equals(connSettingsSql)){
			LogUtilities.logInfo( "ConnSettings set to " + connSettingsSql, m_log);
		}
		m_connSettingsSql = connSettingsSql;
	}

	/**
	 * Returns the connection settings sql statement that has been executed on
	 * the server.
	 * 
	 * @return connection settings sql statement that has been executed on the
	 *         server
	 */
	public String getConnSettings() {
		return m_connSettingsSql;
	}

    public void setUseSSL(boolean enable) {
    	LogUtilities.logInfo( "SSL " + ((enable) ? "enabled." : "disabled."), m_log);

    	m_useSSL = enable;
    }

	public boolean getReadOnly() {
		boolean readOnly = false;
		try {
			readOnly = getProperty( 16).getLong() == 1;
		} catch( Exception e) {
			readOnly = false;
		}
		return readOnly;
	}

	public String getUser() {
		return m_user;
	}

    public void setSearchPath( String searchPath, boolean execConditional)
            throws ErrorException {
    	searchPath = searchPath.trim();
    	String[] parts;
    	int i = 0;

    	// Let's check if we can escape early
    	if (searchPath.equals("")) //NOI18N
    	{
    		return;
    	}

    	parts = searchPath.split(","); //NOI18N

    	StringBuilder result = new StringBuilder( searchPath.length() + 2 * parts.length + 19);
    	for(result.append( "set search_path to ") ; i < parts.length ; ) { //NOI18N
    		result.append( quoteIdentifier( parts[i].trim()));
    		if (++i < parts.length) {
    			result.append( ",");
    		}
    	}
    	if (execConditional) {
    		m_simpleQueryExecutor.execute( result.toString());
    	}
	}

	public String getSearchPath() throws ErrorException, IncorrectTypeException {
		VResultSet rs = m_simpleQueryExecutor.execute( "show search_path"); //NOI18N
		rs.moveToNextRow();
		DataWrapper data = new DataWrapper();
		rs.getData( 1, 0L, -1L, data);
		return data.getVarChar();
	}

    public boolean useStringBatchInserts() {
        return m_stringBatchInsert;
    }

    public void setStringBatchInsert( boolean stringBatchInsert) {
        m_stringBatchInsert = stringBatchInsert;
    }

    /**
     * Whether or not the connection is closed.
     * @return <code>true</code> if and only if we are not connected to Vertica.
     */
    public boolean isClosed() {
        return !m_isConnected;
    }
    
    
    /**
     * Reports if the connection is active by 
     * executing a simple query. 
     * A time-out is not used 
     * 
     * @return true if the connection is active and valid, false otherwise.
     */
    @Override
    public boolean isAlive() {
        
        try {
            m_connectionLock.lockInterruptibly();
            try {
                if( !isClosed()) {
                    try {
                        try {
                            if( inLRS()) {
                                m_currentOpenResult.tryFinishReadingResult();
                            } else {
                                m_simpleQueryExecutor.execute( "select 1 /*jdbc Connection.isValid() check*/").close(); //NOI18N
                            }
                        } catch (ErrorException e) {
                            handleError( false, e);
                        }
                    } catch (ErrorException e) {
                        LogUtilities.logInfo("Secondary exception during isAlive(). Connection is probably closed.", m_log);
                    }
                }
                return !isClosed();
            } finally {
                unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }


	@Override
	public void setClientInfoProperty( String name, String value) throws ClientInfoException {
		LogUtilities.logFunctionEntrance( m_log);

		if( name.equals( "APPLICATIONNAME")) {
			try {
				if( value == null) {
					m_simpleQueryExecutor.execute( "select set_client_label('')");
					LogUtilities.logInfo("Client label is set to (null)", m_log);
				} else {
					m_simpleQueryExecutor.execute( "select set_client_label('" + value.replace( "'", "''") + "')");
					LogUtilities.logInfo("Client label is set to " +
							((value.length() > 255) ? value.substring( 0, 255) 
							  : value), m_log);
				}
			} catch( ErrorException e) {
				LogUtilities.logError( e, m_log);
				Map<String,FailedPropertiesReason> failedProperties = new HashMap<String,FailedPropertiesReason>();
				failedProperties.put( "APPLICATIONNAME", FailedPropertiesReason.UNKNOWN);
				throw new ClientInfoException( e.getDiagState(), 100024,
						"APPLICATIONNAME", failedProperties);
			}
		} else {
			setLocalClientInfoProperty( name, value);
		}
	}

	/**
	 * Set the client info property directly in the SDK, without contacting
	 * the server.
	 * 
	 * @param key that represents client information property
	 * @param value new value for the property
	 * @throws ClientInfoException if key is invalid or value is invalid
	 */
	public void setLocalClientInfoProperty( String key, String value) throws ClientInfoException {
		super.setClientInfoProperty( key, value);
	}
}
