/*
 * Sends the SDK's HTTP requests for the token, statistics events, client info and cluster data,
 * and reports each outcome to a Callback as a GetClusterDataResponse value. A process-wide
 * singleton keeps the Context and Locale that init stores, and every request reads both when it
 * builds its headers, so init must run first. Each public call builds a URL and query from
 * DSConstants and DSToken, then takes one of two paths: a blocking one (getJSON or postJSON, which
 * wait on a one-thread executor) or an AsyncTask whose background thread invokes the callback. The
 * low-level _getJSON and _postJSON return the body on 200 or 201 and null otherwise. They record
 * the reason in two static error strings shared by all requests, and the callers read those right
 * afterwards to choose between ServerResponseError and InternetConnectionError.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Holds the per-process Context and Locale; every request helper is static and reaches them
 * through getInstance.
 */
class DSNetworkService {

    /**
     * Receives the outcome of a request; in the async paths it is invoked on the AsyncTask's
     * background thread, not on the main thread.
     */
    public interface Callback {
        void onCompleted(DSResponses.GetClusterDataResponse result);
    }

    /**
     * Used as both the connect timeout and the read timeout of every request; when either expires,
     * the exception message becomes the connection error.
     */
    private final static int SERVER_CONNECT_TIMEOUT_MS = 3000; // Milliseconds
    private final static int SERVER_READ_TIMEOUT_MS = 3000; // Milliseconds
    private final static String METHOD_GET = "GET";
    private final static String METHOD_POST = "POST";

    /**
     * Header names written by setDSRequestProperty on every GET and POST.
     */
    private final static String PROPERTY_COUNTRY = "Country";
    private final static String PROPERTY_LOCALE = "Locale";
    private final static String PROPERTY_TOKEN = "Token";
    private final static String VERSION_SDK = "sdk-version";
    private final static String PROPERTY_RESOLUTION = "Resolution";
    private final static String PLATFORM = "Platform";

    private final static String PROPERTY_ADV_ID = "AdId";

    /**
     * Key whose value processSuccessResponse checks in statistics and client-info replies.
     */
    private static final String RESULT_SUCCESS = "success";
    private static DSNetworkService m_instance;
    /**
     * Body of the last HTTP 400 reply. setServerError and setConnectionError each clear the
     * other's string, so at most one is non-empty after an error is recorded. Because all requests
     * share it, the value read is whatever the most recently failing request wrote.
     */
    private static String m_lastServerError;
    /**
     * Message of the last transport failure, unexpected status or read failure, for example
     * "HttpURLConnection status: 404".
     */
    private static String m_lastConnectionError;

    /**
     * Set only by init; used for the connectivity check and the screen-size header.
     */
    private Context m_context;
    /**
     * Source of the Country and Locale headers; init sets the device default and setLocale
     * replaces it.
     */
    private Locale m_locale;

    /**
     * Both error strings start empty, so a failure's category is decided only by what a request
     * itself records.
     */
    private DSNetworkService()
    {
        m_lastConnectionError = "";
        m_lastServerError = "";
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two instances, each holding its own Context.
     */
    public static synchronized DSNetworkService getInstance() {
        if ( m_instance == null ) {
            m_instance = new DSNetworkService();
        }

        return m_instance;
    }

    /**
     * Must run before any request, because the headers and the resolution value read m_context and
     * m_locale from this instance. Calling it again replaces the Context and resets the locale to
     * the device default, discarding any setLocale value.
     */
    public static void init( Context _context ) {
        DSNetworkService service = getInstance();
        service.m_context = _context;
        service.m_locale = Locale.getDefault();
    }

    /**
     * Returns true when the active network is connected or connecting; any exception, such as a
     * missing Context before init, is logged and yields false.
     */
    public static boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getInstance().m_context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        } catch ( Exception e ) {
            Log.e( DSConstants.DS_LOG_TAG, e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Blocking token request: the caller waits until postJSON returns, then DSToken.initToken
     * decides the result from the body, which may be null or empty on failure.
     */
    public static void getToken( final Callback _callback ) {
        String url = DSConstants.DS_CARDS_GET_TOKEN_URL();
        String query = DSConstants.DS_CARDS_GET_TOKEN_QUERY(
                DSToken.getServiceSecretKey(),
                DSToken.getServiceID(),
                DSToken.getAccountID(),
                DSToken.getAccountType() );

        // Unidentified post, so no advId or fpr parameters are appended to the query.
        String json = postJSON( url, query );
        if ( DSToken.initToken( json ) ) {
            _callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully );
        } else {
            _callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit );
        }
    }

    /**
     * Non-blocking variant of getToken; this returns at once and the callback runs later on the
     * AsyncTask thread.
     */
    public static void getTokenAsync( final Callback _callback ) {
        String url = DSConstants.DS_CARDS_GET_TOKEN_URL();
        String query = DSConstants.DS_CARDS_GET_TOKEN_QUERY(
                DSToken.getServiceSecretKey(),
                DSToken.getServiceID(),
                DSToken.getAccountID(),
                DSToken.getAccountType() );

        Log.d(DSConstants.DS_LOG_TAG, "getToken query sent");
        Log.d(DSConstants.DS_LOG_TAG, "Token:" + DSToken.getInstance().toString());

        postJSONAsync( url, query, new DSNetworkService.Callback() {
            @Override
            public void onCompleted( DSResponses.GetClusterDataResponse _result ) {
                // The stored token is initialised from the reply body only when the request itself
                // succeeded. As in getToken, a failed request or an unusable reply is InvalidInit.
                if ( _result == DSResponses.GetClusterDataResponse.FinishedSuccessfully
                        && DSToken.initToken(_result.getJson()))
                    _callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
                else
                    _callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidInit);
            }
        } );
    }

    /**
     * Posts an event with identified set to true, so _postJSON appends advId and, when a device ID
     * exists, fpr. A transport or HTTP failure is passed through unchanged; a received body is
     * judged by processSuccessResponse.
     */
    public static void sendStatistics(String _event, String _clusterID, String _offerID, final Callback _callback ) {
        String url = DSConstants.DS_CARDS_STAT_EVENT_URL();
        String query = DSConstants.DS_CARDS_STAT_EVENT_QUERY( _event, _clusterID, _offerID, DSToken.getServiceID() );

        postJSONAsync( url, query, true, new Callback() {
            public void onCompleted( DSResponses.GetClusterDataResponse _result ) {
                if ( _result == DSResponses.GetClusterDataResponse.FinishedSuccessfully ) {
                    _callback.onCompleted( processSuccessResponse( _result.getJson() ) );
                } else {
                    _callback.onCompleted( _result );
                }
            }
        } );
    }

    /**
     * Same flow as sendStatistics, but the query carries only the event and the given service ID
     * instead of the cluster, the offer and the token's service ID.
     */
    public static void sendStatisticsEx(String _event, String _serviceID, final Callback _callback ) {
        String url = DSConstants.DS_CARDS_STAT_EVENT_URL();
        String query = DSConstants.DS_CARDS_STAT_EVENT_QUERY_EX( _event, _serviceID );

        postJSONAsync( url, query, true, new Callback() {
            public void onCompleted( DSResponses.GetClusterDataResponse _result ) {
                if ( _result == DSResponses.GetClusterDataResponse.FinishedSuccessfully ) {
                    _callback.onCompleted( processSuccessResponse( _result.getJson() ) );
                } else {
                    _callback.onCompleted( _result );
                }
            }
        } );
    }

    /**
     * Posts the user's solvency without identification parameters; the reply is judged by
     * processSuccessResponse, as with statistics.
     */
    public static void sendClientInfo( final Callback _callback ) {
        String url = DSConstants.DS_CARDS_SET_CLIENT_INFO_URL();
        String query = DSConstants.DS_CARDS_SET_CLIENT_INFO_QUERY( DSToken.getUserSolvency() );

        postJSONAsync( url, query, new Callback() {
            public void onCompleted( DSResponses.GetClusterDataResponse _result ) {
                if ( _result == DSResponses.GetClusterDataResponse.FinishedSuccessfully ) {
                    _callback.onCompleted( processSuccessResponse( _result.getJson() ) );
                } else {
                    _callback.onCompleted( _result );
                }
            }
        } );
    }

    /**
     * Blocking fetch of cluster data. DSConstants.requestProcessed is true while the fetch runs
     * and is reset to false on each outcome branch, after the callback has returned.
     */
    public static void getClusterData( String _clusterID, boolean _isFirstStart, final Callback _callback ) {

        DSConstants.requestProcessed = true;
        StringBuilder builder = new StringBuilder();
        builder.append( DSConstants.DS_CARDS_GET_CLUSTER_DATA_URL( _clusterID ) );
        // On first start the built URL gets /firstStart/1 appended, so a base URL U becomes
        // U/firstStart/1.
        if ( _isFirstStart ) {
            builder.append( "/firstStart/1" );
        }

        Log.d("Enter in", String.valueOf(DSConstants.requestProcessed));
        String json = getJSON( builder.toString() );
        // There are three outcomes. A non-empty body succeeds; null means the request failed and
        // the static error strings say why; an empty string (an empty body, or a failed wait in
        // getJSON) is EmptyClusterData.
        if ( !TextUtils.isEmpty( json ) ) {
            _callback.onCompleted( DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson( json ) );
            // The cluster ID is stored only after a successful fetch, and only once the callback
            // has run.
            DSToken.setClusterID( _clusterID );
            DSConstants.requestProcessed = false;
        } else if ( json == null ) {

            // A recorded 400 body takes priority; otherwise the failure is reported as a
            // connection error, whose message may be empty.
            if ( !TextUtils.isEmpty( m_lastServerError ) ) {
                _callback.onCompleted( DSResponses.GetClusterDataResponse.ServerResponseError.setError( m_lastServerError ) );
                DSConstants.requestProcessed = false;
            } else {
                _callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastConnectionError));
                DSConstants.requestProcessed = false;
            }
        } else {
            _callback.onCompleted(DSResponses.GetClusterDataResponse.EmptyClusterData);
            DSConstants.requestProcessed = false;
        }
    }

    /**
     * Unlike getClusterData, this stores the cluster ID before the request, whatever its outcome,
     * and never touches requestProcessed.
     */
    public static void getClusterDataAsync( String _clusterID, boolean _isFirstStart, final Callback _callback ) {
        Log.d( DSConstants.DS_LOG_TAG, "getClusterData exec | Async mode" );

        DSToken.setClusterID( _clusterID );

        StringBuilder builder = new StringBuilder();
        builder.append( DSConstants.DS_CARDS_GET_CLUSTER_DATA_URL( _clusterID ) );
        if ( _isFirstStart ) {
            builder.append( "/firstStart/1" );
        }

        // The callback gets the same outcome mapping as in getClusterData, delivered from the
        // background thread.
        getJSONAsync( builder.toString(), _callback );
    }

    /**
     * Overrides the Country and Locale headers for later requests until the next init call resets
     * them.
     */
    public static void setLocale ( String _language, String _country ) {
        getInstance().m_locale = new Locale( _language, _country );
    }

    /**
     * A reply counts as success only when "success" is the integer 1 or boolean true. Any other
     * value puts the raw body in the error. A missing key or unparseable body is logged and
     * yields ServerResponseError with the raw body in the error too.
     */
    private static DSResponses.GetClusterDataResponse processSuccessResponse( String _result ) {
        // Starts as the error value, so every path that does not prove success, including parse
        // failures, returns it.
        DSResponses.GetClusterDataResponse result = DSResponses.GetClusterDataResponse.ServerResponseError;
        try {
            JSONObject json = new JSONObject( _result );

            // get throws when the key is missing, which lands in the catch below.
            Object o = json.get( RESULT_SUCCESS );
            boolean success = false;
            // Only an Integer 1 or a Boolean true counts: {"success":1} and {"success":true}
            // succeed, while {"success":"1"} or {"success":2} leave success false.
            if ( o instanceof Integer ) {
                success = ( (int)o == 1 );
            } else if ( o instanceof Boolean ) {
                success = (boolean)o;
            }

            if ( success ) {
                result = DSResponses.GetClusterDataResponse.FinishedSuccessfully;
            } else {
                // The raw body becomes the error text; coming from readInputStream, it ends with a
                // newline.
                result.setError( _result );
            }
        } catch ( Exception e ) {
            Log.e( DSConstants.DS_LOG_TAG, "Could not parse malformed JSON: \"" + _result + "\" Error: " + e.getLocalizedMessage() );
            result.setError( _result );
        }

        return result;
    }

    /**
     * Runs _getJSON on a fresh single-thread executor and blocks in future.get until it returns,
     * so the HTTP work runs off the calling thread while the caller still waits. Returns the body,
     * null when the request failed, or an empty string when the wait was interrupted or the task
     * threw.
     */
    private static String getJSON( final String _url ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return _getJSON( _url );
            }
        } );

        // Stays empty if future.get throws, which getClusterData then treats as EmptyClusterData
        // rather than as an error.
        String result = "";

        try {
            result = future.get();
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        } catch ( ExecutionException e ) {
            e.printStackTrace();
        }

        // Shut down after each call so the executor's thread can end; each request creates its own
        // executor.
        executor.shutdown();

        // The parse only checks validity and logs; the result is returned unchanged whether or not
        // it is valid JSON.
        try {
            if ( !TextUtils.isEmpty( result ) ) {
                JSONObject json = new JSONObject( result );
            }
        } catch ( Throwable e ) {
            Log.e( DSConstants.DS_LOG_TAG, "Could not parse malformed JSON: \"" + result + "\" Error: " + e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Hands url and callback to the AsyncTask as varargs; doInBackground reads them back by
     * position, so the order passed to execute must match indices 0 and 1.
     */
    private static void getJSONAsync(final String url, final Callback callback) {
        AsyncTask<Object, Void, Void> async = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground( Object... _vars ) {

                String result = "";
                Callback callback = null;
                try {
                    String url = (String) _vars[0];
                    callback = (Callback) _vars[1];

                    result = DSNetworkService._getJSON( url );
                    // Parsing only logs, so a malformed but non-empty body still reaches the
                    // callback as FinishedSuccessfully.
                    if ( !TextUtils.isEmpty( result ) ) {
                        JSONObject json = new JSONObject( result );
                    }
                } catch ( Throwable e ) {
                    Log.e( DSConstants.DS_LOG_TAG, "Could not parse malformed JSON: \"" + result + "\" Error: " + e.getLocalizedMessage() );
                }

                // Same three-way mapping as getClusterData: a non-empty body, null for a failed
                // request, an empty string for an empty body.
                if (!TextUtils.isEmpty(result)) {
                    callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson(result));
                } else if ( result == null ) {
                    if (!TextUtils.isEmpty(m_lastServerError)) {
                        callback.onCompleted(DSResponses.GetClusterDataResponse.ServerResponseError.setError(m_lastServerError));
                    } else {
                        callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError.setError(m_lastConnectionError));
                    }
                } else {
                    callback.onCompleted( DSResponses.GetClusterDataResponse.EmptyClusterData );
                }

                return null;
            }
        };

        // Returns immediately; the request and the callback both run later inside doInBackground.
        async.execute( url, callback );
    }

    /**
     * Performs one GET with the SDK headers and returns the body for 200 or 201, otherwise null. A
     * 400 stores the error body through setServerError; any other status, a malformed URL or an
     * I/O exception stores a connection error.
     */
    private static String _getJSON( String _url_string ) {
        HttpURLConnection connection = null;
        InputStream inputStream;

        String result = null;
        try {
            URL url = new URL( _url_string );

            try {
                connection = ( HttpURLConnection ) url.openConnection();

                connection.setRequestMethod( METHOD_GET );

                setDSRequestProperty( connection );

                // Caching is off, so every call reaches the server.
                connection.setUseCaches( false );
                connection.setAllowUserInteraction( false );
                connection.setConnectTimeout( SERVER_CONNECT_TIMEOUT_MS );
                connection.setReadTimeout( SERVER_READ_TIMEOUT_MS );
                connection.setDoInput( true );

                connection.connect();

                // Get Response
                int responseCode = connection.getResponseCode();
                // Only 200 and 201 yield a body; a 500, for example, leaves result null with
                // "HttpURLConnection status: 500" as the connection error.
                switch ( responseCode ) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        inputStream = connection.getInputStream();
                        result = readInputStream( inputStream );
                        break;
                    // The error stream holds the server's explanation, and whether its text is
                    // non-empty decides if callers report ServerResponseError or
                    // InternetConnectionError.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        InputStream errorStream = connection.getErrorStream();
                        setServerError( readInputStream( errorStream ) );
                        break;
                    default:
                        setConnectionError( "HttpURLConnection status: " + responseCode );
                        break;
                }
            } catch ( Exception e ) {
                setConnectionError( e.getLocalizedMessage() );
            } finally {
                // Disconnect runs on every path; a failure here overwrites any server error
                // recorded above with a connection error.
                if ( connection != null ) {
                    try {
                        connection.disconnect();
                    } catch ( Exception e ) {
                        setConnectionError( e.getLocalizedMessage() );
                    }
                }
            }

        } catch ( Exception e ) {
            setConnectionError( e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Blocking counterpart of postJSONAsync for unidentified posts, with the same return
     * convention as getJSON: the body, null on failure, or an empty string after a failed wait.
     */
    private static String postJSON( final String _url, final String _postData ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return _postJSON( _url, _postData );
            }
        } );

        String result = "";

        try {
            result = future.get();
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        } catch ( ExecutionException e ) {
            e.printStackTrace();
        }

        executor.shutdown();

        // Only logs a malformed body; getToken still receives the raw string.
        try {
            if ( !TextUtils.isEmpty( result ) ) {
                JSONObject json = new JSONObject( result );
            }
        } catch ( Throwable e ) {
            Log.e( DSConstants.DS_LOG_TAG, "Could not parse malformed JSON: \"" + result + "\" Error: " + e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Unidentified shortcut; the statistics calls use the four-argument form with true.
     */
    private static void postJSONAsync( final String _url, final String _postData, final Callback _callback ) {
        postJSONAsync( _url, _postData, false, _callback );
    }

    /**
     * Packs the four arguments into the varargs of execute; doInBackground unpacks them by index,
     * and the cast on index 2 unboxes the Boolean.
     */
    private static void postJSONAsync( final String _url, final String _postData, final boolean _isIdentified, final Callback _callback ) {
        AsyncTask<Object, Void, Void> async = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground( Object... _vars ) {

                String result = "";
                Callback callback = null;

                try {
                    String url = (String) _vars[0];
                    String query = (String) _vars[1];
                    boolean identified = (boolean) _vars[2];
                    callback = (Callback) _vars[3];

                    result = _postJSON( url, query, identified );
                    // Parsing only logs; a non-empty malformed body is still reported as
                    // FinishedSuccessfully, with the body attached.
                    if ( !TextUtils.isEmpty( result ) ) {
                        JSONObject json = new JSONObject( result );
                    }
                } catch ( Throwable e ) {
                    Log.e( DSConstants.DS_LOG_TAG, "Could not parse malformed JSON: \"" + result + "\" Error: " + e.getLocalizedMessage() );
                }

                // Same outcome mapping as getJSONAsync, delivered on the background thread.
                if ( !TextUtils.isEmpty( result ) ) {
                    callback.onCompleted( DSResponses.GetClusterDataResponse.FinishedSuccessfully.setJson( result ) );
                } else if ( result == null ) {
                    if ( !TextUtils.isEmpty( m_lastServerError ) ) {
                        callback.onCompleted( DSResponses.GetClusterDataResponse.ServerResponseError.setError( m_lastServerError ) );
                    } else {
                        callback.onCompleted( DSResponses.GetClusterDataResponse.InternetConnectionError.setError( m_lastConnectionError ) );
                    }
                } else {
                    callback.onCompleted( DSResponses.GetClusterDataResponse.EmptyClusterData );
                }

                return null;
            }
        };

        async.execute( _url, _postData, _isIdentified, _callback );
    }

    /**
     * Performs one POST of a form-style query and returns the body for 200 or 201, else null,
     * recording errors exactly as _getJSON does.
     */
    private static String _postJSON( String _url, String _postData, boolean _isIdentified ) {
        HttpURLConnection connection = null;
        InputStream inputStream;

        String result = null;
        try {
            URL url = new URL( _url );

            try {
                connection = ( HttpURLConnection ) url.openConnection();

                connection.setRequestMethod( METHOD_POST );

                String query = _postData;
                // Identified requests append the account ID and, when present, the device ID. For
                // example, the query "e=open" becomes "e=open&advId=A&fpr=D", or "e=open&advId=A"
                // when there is no device ID.
                if ( _isIdentified ) {
                    StringBuilder sb = new StringBuilder( query );
                    sb.append( "&advId=" ).append( DSToken.getAccountID() );
                    if ( DSToken.getDeviceID() != null ) {
                        sb.append( "&fpr=" ).append( DSToken.getDeviceID() );
                    }

                    query = sb.toString();
                }

                // Headers must be set before getOutputStream below, because obtaining that stream
                // opens the connection, and request properties cannot be changed after that.
                setDSRequestProperty( connection );

                connection.setConnectTimeout( SERVER_CONNECT_TIMEOUT_MS );
                connection.setReadTimeout( SERVER_READ_TIMEOUT_MS );
                connection.setDoInput( true );
                connection.setDoOutput( true );

                // Send post request
                DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
                // writeBytes writes each char as one byte, keeping only its low eight bits.
                wr.writeBytes( query );
                wr.flush();
                wr.close();

                // The connection is already open once the output stream was obtained, so this call
                // has no further effect; getResponseCode then reads the reply.
                connection.connect();

                // Response Body
                int responseCode = connection.getResponseCode();
                switch ( responseCode ) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        inputStream = connection.getInputStream();
                        result = readInputStream( inputStream );
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        InputStream errorStream = connection.getErrorStream();
                        setServerError( readInputStream( errorStream ) );
                        break;
                    default:
                        setConnectionError( "HttpURLConnection status: " + responseCode );
                        break;
                }
            } catch ( Exception e ) {
                setConnectionError( e.getLocalizedMessage() );
            } finally {
                if ( connection != null ) {
                    try {
                        connection.disconnect();
                    } catch ( Exception e ) {
                        setConnectionError( e.getLocalizedMessage() );
                    }
                }
            }

        } catch ( Exception e ) {
            setConnectionError( e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Unidentified shortcut used by the blocking postJSON.
     */
    private static String _postJSON( final String _url, final String _postData ) {
        return _postJSON( _url, _postData, false );
    }

    /**
     * Reads the whole stream as text and appends a newline after each line, so {"a":1} comes back
     * as {"a":1} followed by a newline, and an empty stream as "". A read failure, including a
     * null stream such as getErrorStream can return, records a connection error and returns null.
     */
    private static String readInputStream( InputStream _is ) {
        String result = null;

        try {
            BufferedReader reader = new BufferedReader( new InputStreamReader( _is ) );
            StringBuilder sb = new StringBuilder();
            String inputLine = "";
            while ( ( inputLine = reader.readLine() ) != null ) {
                sb.append( inputLine );
                sb.append( "\n" );
            }
            reader.close();

            result = sb.toString();
        } catch ( Exception e ) {
            setConnectionError( e.getLocalizedMessage() );
        }

        return result;
    }

    /**
     * Recording a connection error clears the server error, so callers then report
     * InternetConnectionError.
     */
    private static void setConnectionError( String _error ) {
        m_lastServerError = "";
        m_lastConnectionError = _error;
        Log.e( DSConstants.DS_LOG_TAG, _error );
    }

    /**
     * Recording a server error clears the connection error. Callers choose ServerResponseError
     * only when this string is non-empty, so a 400 with an empty body ends up as
     * InternetConnectionError with an empty message.
     */
    private static void setServerError( String _error ) {
        m_lastConnectionError = "";
        m_lastServerError = _error;
        Log.e( DSConstants.DS_LOG_TAG, _error );
    }

    /**
     * Adds the headers sent with every request; the token header appears only while DSToken
     * reports a valid token.
     */
    private static void setDSRequestProperty( HttpURLConnection _connection ) {
        _connection.setRequestProperty( PROPERTY_COUNTRY, getInstance().m_locale.getCountry());
        _connection.setRequestProperty( PROPERTY_LOCALE, getInstance().m_locale.getLanguage());
        if ( DSToken.isValidToken() ) {
            _connection.setRequestProperty( PROPERTY_TOKEN, DSToken.getToken() );
        }
        _connection.setRequestProperty( VERSION_SDK, DSUtils.getVersionCode() );
        _connection.setRequestProperty( PROPERTY_RESOLUTION, getResolution() );
        _connection.setRequestProperty(PLATFORM, "android");
    }

    /**
     * Returns the default display's size in pixels as width:height, for example "1080:1920"; needs
     * the Context stored by init.
     */
    private static String getResolution() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getInstance().m_context.getSystemService( Context.WINDOW_SERVICE );
        wm.getDefaultDisplay().getMetrics( displayMetrics );
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return width + ":" + height;
    }
}
