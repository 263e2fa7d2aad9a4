package com.nortetec.elist;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Holds a set of ad records and a shuffled play order in which each ad appears as many times as
 * its weight.
 */
public final class AdRotator{
	protected ListingRecord [] ads;
	protected BannerImageManager cache;

	private static Random random = new Random();

	protected byte [] order;
	protected int index, pending, adCount;
	protected String name, category;
	protected boolean copy;

	AdRotator(Context context, byte []data, byte []images, String name, String category){
		index=0;
		pending = 0;
		this.copy = false;
		this.name = name;
		this.category = category;
		// A directory whose ad section holds no record gets the defaults too.
		if(data!=null && data.length>=168){
			// each ad record takes 168 bytes
			adCount = data.length/168;
			this.ads = new ListingRecord[this.adCount];
			ByteArrayInputStream badi = new ByteArrayInputStream(data);
			byte []dat = new byte[168];
			for(int i=0; i<this.adCount; i++){
				badi.read(dat, 0, 168);
				this.ads[i] = new ListingRecord(dat);
			}
			try {
				badi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A saved order is reused when it matches the current database version; otherwise a
			// fresh one is built.
			if(!readCache(context))shuffleOrder();
			this.cache = new BannerImageManager(images);
		}
		else{
			this.cache = null;
			useDefaults();
		}
	}

	/**
	 * Copies the parent's ads but shares its image cache, and keeps its own order and pending
	 * count.
	 */
	AdRotator(Context context, AdRotator parent, String name, String category){
		index=0;
		pending = 0;
		if(parent!=null){
			this.copy = true;
			this.name = name;
			this.category = category;
			this.adCount = parent.adCount;
			this.cache = parent.cache;
			this.ads = new ListingRecord[this.adCount];
			for(int i=0; i<this.adCount; i++) this.ads[i] = new ListingRecord(parent.ads[i]);
			// As a copy, shuffleOrder counts only ads whose flags are nonzero.
			if(!readCache(context))shuffleOrder();
		}
		else useDefaults();
	}

	/**
	 * Any failure, such as a null cache or an index out of range, yields null.
	 */
	private BannerEntry getEntry(int index){
		int key;
		BannerEntry er = null;
		try{
			key = this.cache.entries.keyAt(index);
			er = this.cache.getEntry(key);
		}catch(Exception e){}
		return er;
	}
	
	/**
	 * The file holds a UTF version string, a short pending count, a short order length and that
	 * many order bytes.
	 */
	private boolean readCache(Context context){
		String filename = (this.name+"-ads-"+this.category+".bin").toLowerCase();
		FileInputStream file = null;
		boolean result = true;
		try{
			file = context.openFileInput(filename);
			DataInputStream dis = new DataInputStream(file);
			String hdv = dis.readUTF();
			int ID = smartlist.getDatabaseIndex(this.name);
			String ndv = ID>=0?smartlist.getDatabaseVersion(ID):"0.00";
			// A version mismatch is routed into the catch so the caller reshuffles.
			if(hdv.compareTo(ndv)!=0) throw new Exception();
			int pend = dis.readShort();
			this.order = new byte[dis.readShort()];
			dis.readFully(this.order);
			// Pending is set only after the order is fully read, so a short file leaves it
			// unchanged.
			this.pending = pend;
			dis.close();
			file.close();
		}catch(Exception e){
			if(file!=null){
				try { file.close(); } catch (IOException e1) {}
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * Three fallback ads used when there is no data or no parent.
	 */
	private void useDefaults(){
		this.adCount = 3;
		this.ads = new ListingRecord[3];
		this.ads[0] = new ListingRecord("smartlist", "The Local Directory");
		this.ads[1] = new ListingRecord("smartlist", "www.directory.example");
		this.ads[2] = new ListingRecord("smartlist", "Advertise here");
		shuffleOrder();
	}

	/**
	 * Builds the weighted order: ad s is repeated weight times, so weights 2 and 1 give 3 slots. Two
	 * shuffle passes then mix it, and pending is reset to the full length.
	 */
	private void shuffleOrder(){
		int o, s, index = 0;
		byte tmp;
		for(o=s=0; s<this.adCount; s++)
			if(this.copy==false || this.ads[s].flags!=0)
				o += (int)this.ads[s].weight;
		// The array is reused when its size already matches.
		if(this.order==null || this.order.length!=o)
			this.order = new byte[o];
		for(s=0; s<this.adCount; s++){
			if(this.copy==false || this.ads[s].flags!=0)
				for(int i=0; i<this.ads[s].weight; i++)
					this.order[index++] = (byte)s;
		}
		for(int i=0; i<o; i++){
			s = i+AdRotator.random.nextInt(o-i);
			tmp = this.order[i];
			this.order[i] = this.order[s];
			this.order[s] = tmp;
		}
		for(int i=o-1; i>0; i--){
			s = AdRotator.random.nextInt(i);
			tmp = this.order[i];
			this.order[i] = this.order[s];
			this.order[s] = tmp;
		}
		this.pending = o;
	}
	
	final BannerEntry getAd(int key) { return (this.cache==null)?null:this.cache.getEntry(key); }

	/**
	 * An ad whose listingId equals the listing id wins first, then one with a match phone equal to
	 * the phone's key, else the next ad from the order. With rotate false the last index is
	 * returned again.
	 */
	final ListingRecord selectAd(boolean rotate, String phone, int listingId){
		int n;
		if(rotate){
			boolean found = false;
			n = this.adCount;
			if(listingId>=0)
				for(int q=0; !found && q<this.adCount; q++)
					if(listingId==this.ads[q].listingId){ found = true; n = q; }
			if(found && listingId>=0){
				index = n;
			}
			else{
				n = this.adCount;
				long phoneKey = StringReader.parsePhoneKey(phone);
				if(phoneKey>0)
					for(int q=0; n==this.adCount && q<this.adCount; q++)
						if(phoneKey==this.ads[q].matchPhoneA || phoneKey==this.ads[q].matchPhoneB || phoneKey==this.ads[q].matchPhoneC)
							n = q;
				if(n!=this.adCount) index = n;
				else if(rotate){
					// Order entries are taken from the end down, and the order is refilled when
					// they run out. An empty order keeps the last index.
					if(this.pending==0) shuffleOrder();
					if(this.pending>0) index = this.order[--this.pending];
				}
			}
		}
		// Keeps the index in range when the ad count has shrunk.
		if(index>=this.adCount) index = 0;
		return this.ads[index];
	}

	final String getBannerImage(int group, int imageWidth){
		String ret = null;
		// getEntry yields null for a missing group
		if(imageWidth==320){
			try{ ret=this.getEntry(group).image320; }catch(NullPointerException e){}
		}
		else if(imageWidth==480){
			try{ ret=this.getEntry(group).image480; }catch(NullPointerException e){}
		}
		return ret;
	}

	/**
	 * Writes the same layout that readCache expects. The casts to short cut off values above
	 * 32767.
	 */
	final void saveCache(Context context){
		String filename = (this.name+"-ads-"+this.category+".bin").toLowerCase();
		FileOutputStream file = null;
		try{
			file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(file);
			int ID = smartlist.getDatabaseIndex(this.name);
			String version = ID>=0?smartlist.getDatabaseVersion(ID):"0.00";
			dos.writeUTF(version);
			dos.writeShort((short)this.pending);
			dos.writeShort((short)this.order.length);
			dos.write(this.order);
			dos.close();
			file.close();
		}catch(Exception e){
			if(file!=null){
				try { file.close(); } catch (IOException e1) {}
			}
		}
	}

	final boolean isCopy() { return this.copy; }
	final int getDatabaseIndex() { return smartlist.getDatabaseIndex(this.name); }

}
