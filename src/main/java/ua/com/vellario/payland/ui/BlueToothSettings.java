/*
 * Settings screen for choosing a paired Bluetooth printer and the code page it prints in. On
 * creation it turns the adapter on if needed and listens for adapter state changes. It refills the
 * list of bonded devices once the adapter is on, or after the system Bluetooth settings screen
 * returns. Tapping a device checks it and opens a code page chooser; confirming saves every listed
 * device's MAC and code page through Terminal, with the checked device as the selected printer. A
 * test button prints a caption and one sample line per code page to the saved printer, so the user
 * can see which encoding reads correctly.
 */
package ua.com.vellario.payland.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Set;

import ua.com.vellario.payland.BTPrinter;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;

public class BlueToothSettings extends ListFragment{
  /**
   * Request code for the system Bluetooth settings screen, matched in onActivityResult to reload
   * the list.
   */
  private static final int BLUETOOTH_SETTINGS_FINISHED=1;
  private static final String TAG = "BluetoothSettings";
  private static final String TEST_CAPTION = "Данная надпись должна читаться.\nЕсли вы видете \"иероглифы\" -\nвыберите читаемую кодировку\nпринтера из списка ниже.";
  private static final String TEST_STRING = "Тестовая строка";
  /**
   * Code pages offered in the chooser and printed on the test page, in this order; chooser
   * positions index straight into this array.
   */
  private static final String[] CODEPAGES = new String[] {"Cp1251", "Cp866", "Koi8-R"};

  /**
   * Created in onActivityCreated and installed as the list adapter; each row holds the device
   * name, MAC and code page.
   */
  private TextsAndRadioAdapter dataAdapter; 
  
  private ListView lstDevices;

  private TextView txtNoBlueTooth;
  /**
   * Default adapter, or null when the lookup returns nothing or throws; null hides the list and
   * shows the no-Bluetooth text.
   */
  private BluetoothAdapter bt;
  
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
         @Override
         public void onReceive(Context context, Intent intent)
         {
        final String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                 int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                 setStateText(state);
                 // The paired devices are known only once the adapter is on.
                 if (state == BluetoothAdapter.STATE_ON) refreshList();
                }
        }
  };
  
  /**
   * Only logs the state; ERROR and any other value log nothing.
   */
  private void setStateText(int state){
    switch (state){
      case BluetoothAdapter.STATE_OFF: Log.d(TAG, "Bluetooth off");break;
      case BluetoothAdapter.STATE_TURNING_OFF: Log.d(TAG, "Turning Bluetooth off...");break;
      case BluetoothAdapter.STATE_ON: Log.d(TAG, "Bluetooth on");break;
      case BluetoothAdapter.STATE_TURNING_ON: Log.d(TAG, "Turning Bluetooth on...");break;
    }
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.bluetooth_settings, null);
    
    try {
    bt = BluetoothAdapter.getDefaultAdapter();
    }
    catch (Exception e){
      bt =  null;
    }
    
    txtNoBlueTooth = (TextView) view.findViewById(R.id.txtNoBluetooth);
    
    lstDevices = (ListView) view.findViewById(android.R.id.list);
    Button btnMain = (Button)view.findViewById(R.id.btn_main);
    Button btnPrintTestPage = (Button)view.findViewById(R.id.btnPrintTestPage);
    
    btnMain.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
      Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
      startActivityForResult(i,BLUETOOTH_SETTINGS_FINISHED);
        
      }
    });

    btnPrintTestPage.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
      printTest();
      }
    });
    
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Removed again in onDestroy. The receiver logs state changes and reloads the list once on.
    getActivity().registerReceiver(receiver, filter);

    if (bt == null){
        lstDevices.setVisibility(View.GONE);
        txtNoBlueTooth.setVisibility(View.VISIBLE);
    }
    else{
      if (!bt.isEnabled()){
        // enable returns before the adapter is actually on; the receiver then fills the list.
        bt.enable();
      }
      txtNoBlueTooth.setVisibility(View.GONE);
      lstDevices.setVisibility(View.VISIBLE);
    }
    
    return view;
}

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      getActivity().unregisterReceiver(receiver);
    }
    catch (Exception e){
      
    } 
  }
  
  /**
   * Needs a saved selected printer MAC and otherwise only shows a toast. The caption is always
   * encoded in Cp1251, then each code page encodes its own labelled line; a code page the runtime
   * cannot encode is skipped silently. Any other failure, including one from BTPrinter, is only
   * logged.
   */
  protected void printTest(){
    String selectedMac = Terminal.getInstance().getPrinterMacSelected();
    if (Tools.isEmpty(selectedMac)){
      Toast.makeText(getActivity(), getActivity().getString(R.string.bt_caption_text), Toast.LENGTH_SHORT).show();
      return;
    }
    
    ByteArrayOutputStream printData = new ByteArrayOutputStream();
    try{
      printData.write((TEST_CAPTION +"\n\n").getBytes("Cp1251"));
      for (String s : CODEPAGES){
        try {
          printData.write((s+": "+ TEST_STRING+"\n").getBytes(s));
        }
        catch (Exception ee){}
      }
      // The trailing blank lines use the platform default charset.
      printData.write(("\n\n").getBytes());

      BTPrinter printer = new BTPrinter(getActivity(),selectedMac);
      printer.print(printData.toByteArray());
    }
    catch (Exception e){
        Log.e(TAG, e.toString());
    }
    
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    dataAdapter.setChecked(position);
    String charset = dataAdapter.getSelectedItemCharset();
    int selected = -1;
    if (! Tools.isEmpty(charset)){
      for (int i=0;i<CODEPAGES.length;i++){
        if (CODEPAGES[i].equals(charset)){
          selected = i;
          break;
        }
      }
    }

    new AlertDialog.Builder(getActivity())
        .setSingleChoiceItems(CODEPAGES, selected, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          // The chooser has no item listener, so the choice is read from the list's checked
          // position when OK is pressed. Settings are saved even when nothing was chosen, which
          // still stores the newly checked row.
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            int pos = ((AlertDialog)dialog).getListView().getCheckedItemPosition(); 
            // nothing chosen in the list
            if (pos >= 0) {
              BlueToothSettings.this.dataAdapter.setSelectedItemCharset(CODEPAGES[pos]);
            }
            BlueToothSettings.this.saveSettings();
          }
        }).show();
  }
  
  
  /**
   * Rebuilds the whole printer list from the adapter rows, so every listed device's code page is
   * saved, not only the tapped one. The selected MAC is the checked row's MAC; it is empty when no
   * row is checked, and if several are checked the last one wins.
   */
  public void saveSettings(){
    String selectedMac = "";
    ArrayList<Terminal.PrinterInfo> arr = new ArrayList<Terminal.PrinterInfo>();
    Terminal.PrinterInfo inst;
    for (TextsAndRadioAdapter.TextsAndRadio item : dataAdapter.getItems()) {
      inst = new Terminal.PrinterInfo();
      inst.macAddress = item.text2;
      inst.charsetName = item.text3;
      arr.add(inst);
      if (item.checked){
        selectedMac = item.text2;
      }
    }

    Terminal.PrinterInfo[] arrayCopied = arr.toArray(new Terminal.PrinterInfo[arr.size()]);
    Terminal.getInstance().savePrinterSettings(selectedMac, arrayCopied);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reloads whatever the result code is, since devices may have been paired or removed there.
    switch (requestCode) {
    case BLUETOOTH_SETTINGS_FINISHED: 
      Log.d(TAG, "onActivityResult request: "+Integer.toString(resultCode));
      refreshList();
      break;
      

    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A new adapter is created each time the activity is created, and the list is filled at once
    // from the bonded devices.
    dataAdapter = (TextsAndRadioAdapter)getAdapter();
    setListAdapter(dataAdapter);
    refreshList();
  }
  
    private ListAdapter getAdapter() {
        return  new TextsAndRadioAdapter(getActivity());
    }

    /**
     * Clears the rows first, so the list stays empty when Bluetooth is missing or enumeration
     * throws. Each bonded device becomes a row carrying its stored code page, and the row is
     * checked when its MAC equals the saved selection.
     */
    protected void refreshList() {
      
        ((TextsAndRadioAdapter)getListAdapter()).getItems().clear();
        if (bt == null)
        {

           lstDevices.setVisibility(View.GONE);
           txtNoBlueTooth.setVisibility(View.VISIBLE);
        }
        else{
            try{
                String selectedMac = Terminal.getInstance().getPrinterMacSelected();
                
                Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();
                TextsAndRadioAdapter.TextsAndRadio item;

                // The loop variable shadows the adapter field, so inside the loop bt is the
                // device.
                for (BluetoothDevice bt : pairedDevices)
                {
                    item = new TextsAndRadioAdapter.TextsAndRadio();
                    item.text1 = bt.getName();
                    item.text2 = bt.getAddress();
                    item.text3 = Terminal.getInstance().getPrinterCharset(item.text2);
                    item.checked = item.text2.equals(selectedMac);
                    dataAdapter.add(item);
                }
                dataAdapter.notifyDataSetChanged();
                lstDevices.invalidateViews();
            }
            
                        
            catch (Exception e){
            }
        }
            
    
    }

  
}
