/*
 * Prints a payment receipt on a Bluetooth printer chosen by MAC address. printCheque loads the
 * product's receipt template, or a default one. It fills the template through processTemplate,
 * which uses replaceFixedTag for padded amounts and centerText for centered rows. It then encodes
 * the text in the printer's charset and hands the bytes to a fresh BTPrinter. print starts a
 * PrintTask that shows a progress dialog and, on a worker thread, gets the adapter, opens an
 * RFCOMM socket, writes the bytes, waits for the printer and closes everything. The adapter,
 * socket and streams are instance fields shared by those steps.
 */
package ua.com.vellario.payland;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTPrinter
{
    private final static String TAG = "BTPrinter";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in _connect; the printer must offer
     * a service record with this UUID.
     */
    private final static UUID UUID_SPP = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
    
    /**
     * Must be an Activity while a print runs, since PrintTask casts it to post progress messages
     * to the UI thread.
     */
    private Context _context;
    private String _address;
    
    private BluetoothAdapter _btAdapter;
    private BluetoothSocket _btSocket;
    private InputStream _inputStream;
    private OutputStream _outputStream;
    
    /**
     * Trims the row and, when it is shorter than 24 characters, prepends (24 - length) / 2 spaces;
     * nothing is added on the right. Example: "TOTAL" (5 chars) gets 19 / 2 = 9 leading spaces.
     * Rows of 24 or more come back only trimmed.
     */
    private static String centerText( String in )
    {
    	String out = in.trim();
    	int len = out.length();
    	
    	if ( len < 24 )
    	{
    		StringBuilder sb = new StringBuilder();
    		for ( int i = 0; i < ( 24 - len ) / 2; i++ ) sb.append( " " );
    		sb.append( out );
    		out = sb.toString();
    	}
    	
    	return out;
    }
    
    /**
     * Replaces a width tag such as <-10Amount> with replaceText padded to |N| characters: a
     * negative N puts the spaces on the left, a positive N on the right. Example: "12.50" in
     * <-10Amount> becomes 5 spaces then "12.50". Text already as long as |N|, or N = 0, is
     * inserted unpadded and untruncated. Only the first tag found sets the width, but every
     * identical copy of it in the row is replaced.
     */
    private static String replaceFixedTag( String in, String tag, String replaceText )
    {
    	int posEnd;
    	int posBegin = in.indexOf( tag + ">" );
    	
    	if ( -1 != posBegin )
    	{
    		posEnd = posBegin;
    		posEnd += tag.length() + 1;
    		
    		// Walks back from the tag name to the nearest '<'; the characters between that '<' and
    		// the name are the width.
    		while ( posBegin >= 0 && in.charAt( posBegin ) != '<' )
    			posBegin--;
    		
    		if ( in.charAt( posBegin ) == '<' ) // found
    		{
    			String subStr;
    			subStr = in.substring( posBegin, posEnd ); // search tag
    			// The text between '<' and the tag name must parse as an int, otherwise
    			// NumberFormatException propagates up to printCheque's catch.
    			int fmt = Integer.parseInt( in.substring( posBegin + 1, posEnd - tag.length() - 1 ) ); // extract format
        		int appendCount = Math.abs( fmt ) - replaceText.length();
        		if ( appendCount > 0 )
        		{
        			StringBuilder sb = new StringBuilder();
        			if ( fmt < 0 )
    				{
    					for ( int i = 0; i < appendCount; i++ ) sb.append( " " );
    					sb.append( replaceText );
    				}
    				else
    				{
    					sb.append( replaceText );
    					for ( int i = 0; i < appendCount; i++ ) sb.append( " " );
    				}
        			
        			replaceText = sb.toString();
        		}
    			
	    		in = in.replace( subStr, replaceText );
    		}
    	}
    	
    	return in;
    }

    private static String processTemplate( String text, PaylineOperation op )
    {
    	// Removing CR first makes CRLF and LF templates split into the same rows.
    	String templateRows[] = text.replace( "\r", "" ).split( "\n" );
    	StringBuilder st = new StringBuilder();
    	
    	String value = op.getSimpleFieldValue();
    	// Missing values become empty strings because String.replace throws NullPointerException
    	// on a null replacement.
    	if ( value == null ) value = "";
    	
    	String cardSerial = op.getCardSerial();
    	if ( cardSerial == null ) cardSerial = "";

    	String cardSecret = op.getCardSecret();
    	if ( cardSecret == null ) cardSecret = "";
    	
    	for ( String s : templateRows )
    	{
    		// A row starting with one of these markers is dropped whole. The Fee row is dropped
    		// only when the commission is 0; otherwise only its marker is.
    		if ( s.startsWith( "[Add1Val]" ) || s.startsWith( "[Add2Val]" ) || s.startsWith( "[Add3Val]" ) ||
    			 s.startsWith( "[Field2Name]" ) || s.startsWith( "[Field3Name]" ) ||
    			 ( s.startsWith( "[Fee]" ) && 0 == op.getCommission() ) )
    			continue; // skip ignored tags
    		
    		// replace simple tags with values
        	s = s.replace( "<UNIQID>", Long.toString( op.getServerRRN() ) );
        	s = s.replace( "<TermID>", Terminal.getInstance().getTerminal() );
        	s = s.replace( "<ProductName>", op.getProductName() );
        	s = s.replace( "<DateSale>", op.getDateTimeStr() );
        	s = s.replace( "<Field1Val>", value ) ;
        	s = s.replace( "<CardSerial>", cardSerial ) ;
        	s = s.replace( "<CardSecret>", cardSecret ) ;
        	
        	// replace amounts with translated by format values
        	s = BTPrinter.replaceFixedTag( s, "Amount", Tools.amountToString( op.getNominal() ) );
        	s = BTPrinter.replaceFixedTag( s, "Fee", Tools.amountToString( op.getCommission() ) );
        	// The earlier search for "Amount>" cannot match "AmountTotal>", so the total tag is
        	// still intact at this point.
        	s = BTPrinter.replaceFixedTag( s, "AmountTotal", Tools.amountToString( op.getFullAmount() ) );

        	// clear ignored tags
        	s = s.replace( "[Fee]", "" );
        	// Remaining markup is stripped after the value tags, so the printed row carries only
        	// text; bold and 24L markers have no effect on output.
        	s = s.replace( "<b>", "" );
        	s = s.replace( "</b>", "" );
        	s = s.replace( "<24L>", "" );
        	s = s.replace( "</24L>", "" );

        	// Centering runs last, after every other tag is gone, so centerText measures only
        	// printed characters.
        	if ( -1 != s.indexOf( "<center>" ) )
        		s = centerText( s.replace( "<center>", "" ) );
        	
        	st.append( s );
        	// A row of exactly 24 characters, the width centerText centers against, gets no
        	// newline after it; any other length is followed by one.
        	if ( s.length() != 24 )
        		st.append( "\n" );
    	}
    	
		// добавление неск. пустых строк в конце
    	st.append( "\n" );
    	st.append( "\n" );
    	st.append( "\n" );

    	return st.toString();
    }
    
    /**
     * Does nothing when no printer MAC is selected. An empty template file falls back to the
     * default template for vouchers or online products. Any exception is logged and shown in a
     * toast.
     */
    public static void printCheque( Context context, PaylineOperation op )
    {
    	try
    	{
	    	String btPrinterMac = Terminal.getInstance().getPrinterMacSelected(); 
	    	if ( !Tools.isEmpty( btPrinterMac ) )
	    	{
    			Product prod = Terminal.getInstance().findProductById( op.getProductId() );
    			String templateText = Terminal.getInstance().readTemplateFile( prod.getTemplateName() );
	    		if ( Tools.isEmpty( templateText ) )
	    		{
	    			if ( op.getProductType() == Product.TYPE_VOUCHER )
	    				templateText = Terminal.getInstance().getDefaultTemplateCards();
	    			else
	    				templateText = Terminal.getInstance().getDefaultTemplateOnline();
	    		}
	    		
	    		String text = processTemplate( templateText, op );
	    		// A new BTPrinter per receipt, so no connection state carries over from an earlier
	    		// print.
	    		BTPrinter p = new BTPrinter( context, btPrinterMac );
	    		// The byte encoding is chosen per printer MAC, so the same text can give different
	    		// bytes for different printers.
	    		p.print( text.getBytes( Terminal.getInstance().getPrinterCharset( btPrinterMac ) ) );
	    	}
    	}
    	catch ( Exception ex )
    	{
    		Log.e( TAG, ex.toString() );
    		Toast.makeText( context, context.getString( R.string.err_error ) + ": " + ex.toString(), Toast.LENGTH_SHORT ).show();
    	}
    }
    
	public BTPrinter( Context ctx, String address )
	{
		_context = ctx;
		_address = address;
		_btAdapter = null;
		_btSocket = null;
		_inputStream = null;
		_outputStream = null;
	}
	
	public void print( byte[] data )
	{
		try
		{
			// execute returns at once; connection and write failures are reported later by the
			// task's toast, not this catch. AsyncTask.execute has to be called on the main thread.
			new PrintTask().execute( data );
		}
		catch ( Exception ex )
		{
    		Log.e( TAG, ex.toString() );
		}
	}
	
	/**
	 * Gets the default Bluetooth adapter once and caches it; returns false only when the device
	 * has no adapter. Later calls reuse the cached one.
	 */
	protected Boolean _initialSetup()
	{
		Boolean res = true;
		
		if ( _btAdapter != null )
		{ // setup already done, do nothing
		}
		else
		{
			_btAdapter = BluetoothAdapter.getDefaultAdapter();
			if ( _btAdapter == null ) res = false; // failed to get device's adapter
		}
		return res;
	}
	
	/**
	 * Needs _btAdapter set by _initialSetup. Blocks in connect until it succeeds or fails. Any
	 * failure, including getting a stream, closes and nulls the socket, so a true result means
	 * both streams were obtained.
	 */
	protected Boolean _connect()
	{
		try
		{
			BluetoothDevice device = _btAdapter.getRemoteDevice( _address );
			_btSocket = device.createRfcommSocketToServiceRecord( UUID_SPP );
			_btSocket.connect();
			
			_inputStream = _btSocket.getInputStream();
			_outputStream = _btSocket.getOutputStream();
		}
		catch ( Exception e )
		{
			try { if ( _btSocket != null ) _btSocket.close(); } catch ( Exception ex ) {}
			_btSocket = null;
			Log.e( TAG, "BT connect error: " + e.toString() );
		}
		
		return _btSocket != null;
	}
	
	/**
	 * Closes input, output and socket in that order, ignoring close errors and nulling each field,
	 * so calling it again does nothing.
	 */
	protected void _close()
	{
		if ( _inputStream != null )
		{
			try { _inputStream.close(); Log.d( TAG, "in closed" ); } catch ( Exception e ) {}
			_inputStream = null;
		}
		
		if ( _outputStream != null )
		{
			try { _outputStream.close(); Log.d( TAG, "out closed" ); } catch ( Exception e ) {}
			_outputStream = null;
		}
		
		if ( _btSocket != null )
		{
			try { _btSocket.close(); Log.d( TAG, "sock closed" ); } catch ( Exception e ) {}
			_btSocket = null;
		}		
	}
	
	/**
	 * One print run: onPreExecute and onPostExecute run on the UI thread, doInBackground on a
	 * worker thread, and _errMsg carries the failure text between them.
	 */
	private class PrintTask extends AsyncTask< byte[], Void, Void >
	{
		private ProgressDialog _progress = null;
		private String _errMsg;
		
		/**
		 * doInBackground cannot touch the dialog directly, so the update is posted to the UI
		 * thread.
		 */
		protected void _showMessage( final String msg )
		{
			((Activity)_context).runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( _progress != null )
						_progress.setMessage( msg );
				}
			} );
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			_errMsg = "";
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			_progress = ProgressDialog.show( _context, _context.getString( R.string.bt_print_caption ), "...", true, false );
		}
		
		@Override
		protected Void doInBackground( byte[]... arg )
		{
			try
			{				
				// Drops any connection left by an earlier run before connecting again.
				_close();
				
				// connect BEGIN
				_showMessage( _context.getString( R.string.bt_connecting ) );

				if ( !_initialSetup() )
				{
					// _errMsg is set before throwing so the catch below keeps this specific text
					// instead of the generic one.
					_errMsg = _context.getString( R.string.no_bluetooth );
					throw new RuntimeException( "Bluetooth not present" );
				}

				if ( !_connect() )
				{
					_errMsg = _context.getString( R.string.bt_err_no_printer );
					throw new RuntimeException( "Connect error" );
				}
				// connect END
				
				_showMessage( _context.getString( R.string.bt_printing ) );
				Log.d( TAG, "BT start print" );
				_outputStream.write( arg[ 0 ] );
				Log.d( TAG, "BT end print" );

				// delay, wait for print HW
				int lineCount = 0;
				for ( int i = 0; i < arg[ 0 ].length; i++ )
					if ( 10 == arg[ 0 ][ i ] ) lineCount++;
				
				// Each LF byte counts as a line: the wait is 200 ms per line plus 1000 ms, and the
				// socket stays open during it. Example: 17 rows plus the 3 trailing blank lines
				// give 20 LFs, so 20 * 1000 / 5 + 1000 = 5000 ms.
				Thread.sleep( lineCount * 1000 / 5 + 1000 ); // minimum delay 1000ms
			}
			catch ( Exception ex )
			{
				Log.e( TAG, "BT print error: " + ex.toString() );
				// A failed write has no message of its own yet.
				if ( Tools.isEmpty( _errMsg ) )
					_errMsg = _context.getString( R.string.err_error ) + ": " + ex.toString();
			}

			// Runs whether the print succeeded or not, so the socket is closed before the task
			// ends.
			_close();			
			return null;
		}
		
		@Override
		protected void onPostExecute( Void v )
		{
			super.onPostExecute( v );
			if ( _progress != null )
			{
				_progress.dismiss();
				_progress = null;
			}
			
			// Only a non-empty _errMsg produces a toast; a successful print ends without one.
			if ( !Tools.isEmpty( _errMsg ) )
				Toast.makeText( _context, _errMsg, Toast.LENGTH_SHORT ).show();
		}
	}
}
