/*
 * Saves and loads a vector of Profile name and password pairs through an RMS record store named
 * profiles, one record per profile holding two writeUTF strings. loadProfiles refills the vector
 * in ascending name order, using this class as the record comparator. saveProfiles deletes the
 * store and writes the vector back whole. initProfiles must run before either method, and each
 * call opens and closes the store itself, leaving the field null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** 
 * Сервис хранения профилей во flash памяти.
 * Хранит все свои данные в двух полях:<br>
 * store - объект RMS, через который происходит чтение/запись данных
 * profiles - Vector, хранящий все абстрактные элементы
 */
public final class ProfileStore implements RecordComparator{

    public RecordStore store;     
    public Vector profiles;  
    
    public final void initProfiles(){
      profiles = new Vector();
    }
    
    /**Функция заркытия рекорд стора, чтобы не было его утечки*/
    private boolean closeStore()
    {
        // No open store counts as closed.
        if(store==null) return true;
        try
         {
           store.closeRecordStore();
           return true;
         }
         catch(Throwable e)
         {
           return false; 
         }
    }
    
    public final boolean loadProfiles() {
        // If reading fails midway, the vector keeps the profiles read before the error.
        profiles.removeAllElements();
        try
        {     
         store=RecordStore.openRecordStore("profiles", true);
         // With no filter and no live updates, every record is visited once, sorted by compare.
         RecordEnumeration records=store.enumerateRecords(null, this, false);
         
         while(records.hasNextElement())
         {
           byte[]data=records.nextRecord();
           ByteArrayInputStream bais=new ByteArrayInputStream(data);
           DataInputStream input=new DataInputStream(bais);
           String name=input.readUTF();
           String password=input.readUTF();
           Profile prof=new Profile(name, password);
           profiles.addElement(prof);
          }
         
         store.closeRecordStore();
        }
        catch(Throwable e)
        {
           closeStore();
            store = null;
          return false;
        }
            store = null;
          return true; 
    }
    
    /**
     * Сохраняет текущий вектор профилей
     * @return true, если операция прошла успешно 
     */
    public final boolean saveProfiles() {
       try
       {
         // The whole store is recreated, so a profile removed from the vector is gone after
         // saving.
         RecordStore.deleteRecordStore("profiles");
         store=RecordStore.openRecordStore("profiles", true);
         for(int i=0;i<profiles.size();i++)
         {
           ByteArrayOutputStream baos=new ByteArrayOutputStream();
           DataOutputStream output=new DataOutputStream(baos);
           output.writeUTF(((Profile)profiles.elementAt(i)).name);
           output.writeUTF(((Profile)profiles.elementAt(i)).password);
           store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         }
         
         store.closeRecordStore();
       }
       catch(Throwable e)
       {
           closeStore();
            store = null;
          return false;
       }
            store = null;
          return true;
    }
    
    public final int compare(byte[] byte1, byte[] byte2){
     
      String s1,s2;
        try
        {
           ByteArrayInputStream bais=new ByteArrayInputStream(byte1);
           DataInputStream input=new DataInputStream(bais);
           s1=input.readUTF(); //profile name

          bais=new ByteArrayInputStream(byte2);
           input=new DataInputStream(bais);
           s2=input.readUTF(); //profile name
        }
        catch(Exception e)
        {
           // A record whose name cannot be read ranks equal to anything.
           return RecordComparator.EQUIVALENT;
        }
        // String.compareTo orders by UTF-16 code units, so "Bob" precedes "ann"; two records with
        // the same name are equivalent.
        int num=s1.compareTo(s2);
        if(num<0)  return RecordComparator.PRECEDES;
        if(num>0)  return RecordComparator.FOLLOWS;
        return RecordComparator.EQUIVALENT;
    }

}
