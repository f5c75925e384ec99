/*
 * Renders a list of tag reads as CSV text that callers pull through the InputStream read methods.
 * It writes a header row of column names first, then one row per tag with the chosen columns in
 * list order, and closes each row with StringUtil.CRLF_BYTES. Output is produced lazily into
 * whatever buffer read is given. tagIndex and columnIndex record where the last call stopped, and
 * the tmp buffer holds bytes of a field, comma or CRLF that did not fit; the next call drains tmp
 * first. Columns absent from ALLOWED_COLUMNS are left out of both the header row and the data
 * rows.
 */
package com.welmevio.util;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.CSVUtil.Header;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javolution.lang.MathLib;

import net.ihg.util.StringUtil;

/**
 * Only the two read methods are overridden; skip and available keep their InputStream behaviour,
 * so skip works through the same read path and the cursor state.
 */
public class CSVInputStream extends InputStream{
	/**
	 * Membership list consulted for every column in both the header and the data phase. Only the
	 * headers added in the static block below are ever emitted, and a column missing from it gets
	 * no bytes at all, not even a separating comma.
	 */
	private static List<Header> ALLOWED_COLUMNS = new ArrayList<Header>();
	/**
	 * Tag reads, one per data row, fetched by index. The list is kept as passed, so changes made
	 * to it while streaming show up in rows not yet written.
	 */
	private List<TagDataX> tags;
	/**
	 * Column order shared by the header row and every data row.
	 */
	private List<Header> columns;
	/**
	 * Staging area for bytes that were rendered but did not fit in the caller's buffer: one field
	 * value plus its comma or CRLF, or a lone comma or CRLF. A split field is rendered here whole
	 * before the part that fits is copied out, so a field and its separator must fit in these 1024
	 * bytes.
	 */
	private byte[] tmp = new byte[1024];//for a rowsize
	/**
	 * Index in tmp of the next byte still to hand out; the pending bytes are
	 * tmp[tmpOffset..tmpLen).
	 */
	private int tmpOffset = 0;
	/**
	 * End of valid data in tmp. tmpLen - tmpOffset > 0 is the test for pending bytes, and both are
	 * zeroed once tmp is fully drained.
	 */
	private int tmpLen = 0;
	/**
	 * Row cursor: -1 while the header row is still being written, 0 to tags.size()-1 for the data
	 * row in progress, and tags.size() once every row has been produced.
	 */
	private int tagIndex = -1;
	/**
	 * Next column to write in the current row. It equals columns.size() after the last field of a
	 * row was split into tmp, which tells the next call to move on to the following tag.
	 */
	private int columnIndex = 0;
	/**
	 * Last ID value handed out, so IDs run 1, 2, 3 in row order. It grows only when an ID is
	 * actually rendered, not when an ID is put off to the next call.
	 */
	private long counter = 0;
	
	/**
	 * Keeps both lists by reference and starts in the header phase, since tagIndex begins at -1.
	 */
	CSVInputStream(List<TagDataX> tags,List<Header> columns){

		this.tags = tags;
		this.columns = columns;

	}
	
	
	/**
	 * fill b at offset
	 * @param b
	 * @param offset
	 * @param len
	 * @return no of bytes written , -1 when all tags have been written
	 */
	private int writeNextBatch(byte b[], int offset, int len){
		// The len argument is the exclusive end of the writable range in b, not a count, because
		// read passes off + len; len - offset is the room left throughout. A columnIndex equal to
		// columns.size() means the previous row's end is already in tmp, so the cursor moves to
		// the next row first. In the header phase this step turns tagIndex from -1 to 0.
		if(columnIndex == columns.size()) {
			tagIndex++;
			columnIndex = 0;
		}
		// End of stream only once every row is done and nothing is left in tmp. With an empty tags
		// list the header row is still produced, and the call after it returns -1.
		if(tagIndex >= tags.size() && tmpLen - tmpOffset <= 0) {
			return -1;
		}
		
		// Bytes placed in b during this call. It is the return value, and each field branch also
		// uses it to decide whether an oversized field waits for the next call or is split now.
		int totalWritten = 0;
		//first check if there is any left over from previous write
		if(tmpLen - tmpOffset > 0) {//write what's left in tmp
			//get what's in the temp buffer already
			if(len - offset < (tmpLen - tmpOffset) ) {
				// More is pending than there is room for, so only the room is handed out and the
				// rest stays. For example, 20 pending bytes and 8 free give 8 now, with tmpOffset
				// advanced by 8 and 12 left.
				System.arraycopy(tmp, tmpOffset, b, offset, len - offset);
				tmpOffset += len - offset;
				return len - offset;
			} else {
				// Everything pending fits, so tmp is emptied. The call then carries on at the
				// saved cursor with offset moved past the copied bytes, unless the buffer is now
				// full.
				System.arraycopy(tmp, tmpOffset, b, offset, (tmpLen - tmpOffset));
				totalWritten = (tmpLen - tmpOffset);
				offset += (tmpLen - tmpOffset);
				tmpOffset = 0;
				tmpLen = 0;
				if(offset == len) return totalWritten;
				//continue b writing
			}
		}

		//we start by writing the headers
				
		if(tagIndex == -1){
			// Header names are the toString bytes of each Header, separated by commas. Starting at
			// columnIndex lets a header row that spans several calls continue from the column
			// after the one that was split.
			for(int j = columnIndex; j< columns.size();j++){//put all headers
				Header header = columns.get(j);
				if(!ALLOWED_COLUMNS.contains(header))continue;

				byte[] bb = header.toString().getBytes();
				int l = bb.length;
				// A header name longer than the room is always split here, even when nothing else
				// was written this call. It is staged in tmp with its comma, or with the CRLF if
				// it is the last column, and the part that fits is copied while the rest waits in
				// tmp.
				if(l > len - offset) {
					System.arraycopy(bb, 0, tmp, 0, l);
					tmpLen = l;
					tmpOffset = 0;
					if(j < columns.size() - 1) {
						tmp[l] = ',';
						tmpLen++;
					}
					// Putting the CRLF into tmp while columnIndex becomes columns.size() ends the
					// header row: the next call drains tmp and then moves tagIndex to 0 at the
					// top.
					if(j >= columns.size() -1) {
						System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
						tmpLen += StringUtil.CRLF_BYTES.length;
					}
					System.arraycopy(tmp, 0, b, offset, len - offset);
					tmpOffset += len - offset;
					totalWritten += len - offset;
					if(totalWritten > 256) System.out.println("ahhh");
					columnIndex = j+1;//meaning next time around resume from next column
					if(totalWritten > 256) System.out.println("ahhh");
					return totalWritten;
				} else {
					System.arraycopy(bb, 0, b, offset, l);
					offset+=l;
					totalWritten += l;
					if(totalWritten > 256) System.out.println("ahhh");
				}

				// A comma follows every column except the last one in the columns list. With no
				// room left, the comma alone is parked in tmp and the row resumes at the next
				// column.
				if(j<columns.size()-1){
					if(len-offset > 0) {
						b[offset++] = ',';
						totalWritten++;
						if(totalWritten > 256) System.out.println("ahhh");
					} else {//we need to put one byte in the next call
						tmp[0] = ',';  
						tmpLen = 1;
						tmpOffset = 0;
						columnIndex = j+1;//meaning next time around resume from next column
						return totalWritten;
					}
				}
			}//...for column headers
			
			///now try writing CRLF
			if(len == offset) {//we are at the end
				// The header names filled the buffer exactly. The CRLF is parked whole in tmp, and
				// the call still moves its cursor to the data rows below with no room left, so the
				// next call starts by draining the CRLF.
				System.arraycopy(StringUtil.CRLF_BYTES,0,tmp,0,StringUtil.CRLF_BYTES.length);
				tmpLen = StringUtil.CRLF_BYTES.length;
				tmpOffset = 0;
			} else if(len - offset < StringUtil.CRLF_BYTES.length) {
				// Only part of the CRLF fits: its first l bytes go to b and the rest to tmp. Here
				// l always equals len - offset, because the branch already ensures that is smaller
				// than the CRLF length. The cursor is set to row 0 before returning since the
				// header row is complete.
				int l = Math.min(StringUtil.CRLF_BYTES.length,len-offset);
				System.arraycopy(StringUtil.CRLF_BYTES,0,b,offset,l);
				totalWritten += l;
				if(totalWritten > 256) System.out.println("ahhh");
				System.arraycopy(StringUtil.CRLF_BYTES,l,tmp,0,StringUtil.CRLF_BYTES.length - l);
				tmpLen = StringUtil.CRLF_BYTES.length - l;
				tmpOffset = 0;
				tagIndex = 0;
				columnIndex = 0;
				return totalWritten;
			} else {//there's more line than just CRLF
				// The whole CRLF fits, so data rows begin within the same call.
				System.arraycopy(StringUtil.CRLF_BYTES,0,b,offset,StringUtil.CRLF_BYTES.length);
				offset+=StringUtil.CRLF_BYTES.length;
				totalWritten += StringUtil.CRLF_BYTES.length;
			}
			
			// The header row is complete, so data rows start at the first tag and column.
			tagIndex = 0;
			columnIndex = 0;
		}
		

	
		
		// Resumes at the saved row and column. columnIndex is zeroed after each finished row, so
		// only the first row handled in a call can start mid-row.
		for(int i = tagIndex ; i < tags.size(); i++){
			for(int j = columnIndex; j< columns.size();j++){
				TagDataX tag = tags.get(i);
				Header header = columns.get(j);
				// Columns outside ALLOWED_COLUMNS produce neither a value nor a comma.
				if(!ALLOWED_COLUMNS.contains(header))continue;

				// Decoding happens per column, so a row with both the SKU and serial columns
				// decodes the same tag twice. A null result makes neither decoded branch match,
				// which leaves that field empty with only its comma after it.
				String decodedEpc = null;
				if(Header.DECODED_EPC == header || Header.DECODED_SKU == header 
						|| Header.DECODED_SERIAL == header) {
					decodedEpc = ProcessorUtil.getDecodedEPC(tag, "auto", true, true, false,TagUtil.epcEncodingIgnoreSerial);
				}
				
				
				// The ID branch, like most of those below, works in four steps. It first computes
				// the exact width l. If the field fits, it goes straight into b. If it does not
				// fit and bytes were already written this call, the cursor is saved at this same
				// column and the call returns, so the field is written whole next time. If this
				// call has written nothing yet, the value goes into tmp with its trailing comma,
				// or the CRLF when it is the last column; the part that fits is copied and the
				// cursor moves to the next column.
				if(Header.ID == header){
					// The width is measured from counter + 1, the value about to be written; for
					// example, counter 9 gives ID 10 and 2 bytes.
					int l = MathLib.digitLength(counter + 1);
					if(l > len - offset) {
						// Returning here leaves counter unchanged, so the same ID is measured and
						// written again by the next call.
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(++counter, tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j+1;
						}
						
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(++counter, b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.HEX_EPC == header){
					// Each EPC byte becomes two hex characters, so a 12-byte EPC takes 24.
					int l= tag.getEPC().getLength() * 2;
					if(l > len - offset){
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							// Example: columns ID, HEX_EPC, a 12-byte EPC and 10 free bytes. The
							// first call writes "1," and stops because 24 > 8. The next call has
							// written nothing, so the 24 hex characters and the CRLF go into tmp,
							// 10 are copied and columnIndex becomes 2. Following calls drain the
							// rest and then move to the next tag.
							tag.getEPC().toHexByteArray(tmp, 0);
							tmpLen = l;	
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					}
					else {
						tag.getEPC().toHexByteArray(b, offset);
						offset += l;
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				}  else if(Header.DEVICE_ID == header){
					// The device ID bytes are copied unchanged, and their count is the width.
					int l= tag.getDeviceID().getLength();
					if(l > len - offset){
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tag.getDeviceID().toByteArray(tmp);
							tmpLen = l;	
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					}
					else {
						tag.getDeviceID().toByteArray(b, offset);
						offset += l;
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.ANTENNA_PORT == header){
					// The antenna number is counted by its digits.
					int l = MathLib.digitLength(tag.getAntenna());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getAntenna(), tmp, 0);
							if(j < columns.size() - 1) {
								tmp[tmpLen] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getAntenna(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.MUX_PORT == header){
					// MUX_PORT and MUX_PORT2 are written as the decimal digits of getMux1 and
					// getMux2, with the width taken from the same value that is written.
					int l = MathLib.digitLength(tag.getMux1());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getMux1(), tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1 ;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getMux1(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.MUX_PORT2 == header){
					int l = MathLib.digitLength(tag.getMux2());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getMux2(), tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1 ;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getMux2(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				}
				
				else if(Header.READ_COUNT == header){
					// Read count in decimal digits; the width and the written text come from the
					// same getReadCount value.
					int l = MathLib.digitLength(tag.getReadCount());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getReadCount(), tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1 ;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getReadCount(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.RSSI == header){
					// The value is read once so the measured and written forms agree; for example,
					// -65 is 2 digits plus the sign, 3 bytes.
					short rssi = tag.getRssi();
					// As with RF_PHASE, a minus sign is counted only for negative values.
					int l = MathLib.digitLength(rssi) + (rssi < 0 ? 1 : 0);
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(rssi, tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1 ;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(rssi, b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.FREQ == header){
					// Frequency in decimal digits, measured and written from the same getFreq
					// value.
					int l = MathLib.digitLength(tag.getFreq());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getFreq(), tmp, 0);
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1 ;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getFreq(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.EVENT_TYPE == header){
					int l = AdvanNetUtil.TAG_READ_EVENT_BYTES.length;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							System.arraycopy(AdvanNetUtil.TAG_READ_EVENT_BYTES, 0, tmp, 0, AdvanNetUtil.TAG_READ_EVENT_BYTES.length);
							tmpLen = AdvanNetUtil.TAG_READ_EVENT_BYTES.length;
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						System.arraycopy(AdvanNetUtil.TAG_READ_EVENT_BYTES, 0, b, offset, AdvanNetUtil.TAG_READ_EVENT_BYTES.length);
						offset += AdvanNetUtil.TAG_READ_EVENT_BYTES.length;
						totalWritten += AdvanNetUtil.TAG_READ_EVENT_BYTES.length;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.RF_PHASE == header){
					// Phase is read once, as with RSSI; for example, -123 counts 3 digits plus the
					// sign, 4 bytes.
					int phase = tag.getPhase();
					int l = MathLib.digitLength(phase) + (phase < 0 ? 1 : 0);
					int initialTotalWritten = totalWritten;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(phase, tmp, 0);
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[tmpLen] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("l: " + l);
						if(totalWritten > 256) System.out.println("len-offset: " + (len - offset));
						if(totalWritten > 256) System.out.println("offset: " + offset);
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(phase, b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.UTC == header) {
					// The timestamp is written as its full decimal digits, so the width grows with
					// the value.
					int l = MathLib.digitLength(tag.getTimestamp());
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(tag.getTimestamp(), tmp, 0);
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(tag.getTimestamp(), b, offset);
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.GPI1_STATE == header) {
					// GPI1 to GPI8 each test one bit of getGPI, from 0x01 for GPI1 up to 0x80 for
					// GPI8, and write one byte, 1 or 0. For example, getGPI() = 0x05 gives 1 for
					// GPI1 and GPI3 and 0 for the other six.
					int value = ((tag.getGPI() & 0x01) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.GPI2_STATE == header) {
					int value = ((tag.getGPI() & 0x02) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI3_STATE == header) {
					int value = ((tag.getGPI() & 0x04) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI4_STATE == header) {
					int value = ((tag.getGPI() & 0x08) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI5_STATE == header) {
					int value = ((tag.getGPI() & 0x10) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI6_STATE == header) {
					int value = ((tag.getGPI() & 0x20) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI7_STATE == header) {
					int value = ((tag.getGPI() & 0x40) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.GPI8_STATE == header) {
					int value = ((tag.getGPI() & 0x80) > 0) ? 1 : 0;
					int l = 1;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							tmpLen = ByteUtil.addAsASCII(value, tmp, 0);
							tmpOffset = 0;
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						offset += ByteUtil.addAsASCII(value, b, offset);
						totalWritten += 1;
					}
				} else if(Header.DECODED_SKU == header && decodedEpc != null){
					// The SKU is StringUtil.getFirstPart of the decoded text with "<-->" as the
					// separator argument. Its width is the byte count from getBytes with the
					// platform default charset, so multi-byte characters are measured correctly.
					byte[] bb = StringUtil.getFirstPart(decodedEpc, "<-->").getBytes();
					int l = bb.length;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							System.arraycopy(bb, 0, tmp, 0, bb.length);
							tmpLen = bb.length;
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						System.arraycopy(bb, 0, b, offset, bb.length);
						offset += l;
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				} else if(Header.DECODED_SERIAL == header && decodedEpc != null){
					// The serial column uses getLastPart with the same separator and the same
					// byte-count width.
					byte[] bb = StringUtil.getLastPart(decodedEpc, "<-->").getBytes();
					int l = bb.length;
					if(l > len - offset) {
						if(totalWritten > 0) {
							tagIndex = i;
							columnIndex = j;
						} else {
							System.arraycopy(bb, 0, tmp, 0, bb.length);
							tmpLen = bb.length;
							tmpOffset = 0;
							if(j < columns.size() - 1) {
								tmp[l] = ',';
								tmpLen++;
							}
							if(j >= columns.size() -1) {
								System.arraycopy(StringUtil.CRLF_BYTES, 0, tmp, tmpLen, StringUtil.CRLF_BYTES.length);
								tmpLen += StringUtil.CRLF_BYTES.length;
							}
							System.arraycopy(tmp, 0, b, offset, len - offset);
							tmpOffset += len - offset;
							totalWritten += len - offset;
							if(totalWritten > 256) System.out.println("ahhh");
							
							tagIndex = i;
							columnIndex = j + 1;
						}
						if(totalWritten > 256) System.out.println("ahhh");
						return totalWritten;
					} else {
						System.arraycopy(bb, 0, b, offset, bb.length);
						offset += l;
						totalWritten += l;
						if(totalWritten > 256) System.out.println("ahhh");
					}
				}

				
				// Runs after every allowed column, including one whose branch wrote nothing, so an
				// empty field still gets its comma.
				if(j<columns.size()-1){
					if(len-offset > 0){
						b[offset++] = ',';
						totalWritten++;
					}else {//we need to put one byte in the next call
						tmp[0] = ',';  
						tmpLen = 1;
						tmpOffset = 0;
						tagIndex = i;
						columnIndex = j+1;//meaning next time around resume from next column
						return totalWritten;
					}
				}
				
			}
			// The row is finished, so later rows start at column 0. The CRLF is then either parked
			// whole in tmp, split between b and tmp, or written fully. In the first two cases
			// tagIndex moves to the next row and the call returns; in the last the loop continues
			// with the next tag in the same call.
			columnIndex = 0;//reset it
			//now finish this line with CRLF
			if(len == offset) {//we are at the end
				System.arraycopy(StringUtil.CRLF_BYTES,0,tmp,0,StringUtil.CRLF_BYTES.length);
				tmpLen = StringUtil.CRLF_BYTES.length;
				tmpOffset = 0;
				tagIndex = i + 1;
				return totalWritten;
			} else if(len - offset < StringUtil.CRLF_BYTES.length) {
				int l = Math.min(StringUtil.CRLF_BYTES.length,len-offset);
				System.arraycopy(StringUtil.CRLF_BYTES,0,b,offset,l);
				totalWritten += l;
				System.arraycopy(StringUtil.CRLF_BYTES,l,tmp,0,StringUtil.CRLF_BYTES.length - l);
				tmpLen = StringUtil.CRLF_BYTES.length - l;
				tmpOffset = 0;
				tagIndex = i + 1;
				return totalWritten;
			} else {
				System.arraycopy(StringUtil.CRLF_BYTES,0,b,offset,StringUtil.CRLF_BYTES.length);
				offset+=StringUtil.CRLF_BYTES.length;
				totalWritten += StringUtil.CRLF_BYTES.length;
			}
			
		}
		// Every remaining row was completed in this call and tmp is empty, so the next call
		// returns -1.
		tagIndex = tags.size();
		if(totalWritten > 256) System.out.println("ahhh");
		return totalWritten;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
        // Argument checks follow the InputStream.read(byte[], int, int) contract; a zero length
        // returns 0 before any cursor state changes.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        // Turns the count into the end index that writeNextBatch expects and returns its result
        // unchanged, including -1 at the end.
        return writeNextBatch(b,off,off + len);
    }
	
	/**
	 * One-byte buffer reused by read(), kept per instance so repeated single-byte reads allocate
	 * nothing.
	 */
	byte[] oneByte = new byte[1];

	@Override
	public int read() throws IOException {
		// The & 0xFF maps a signed byte to 0 to 255, so byte -1 becomes 255 and a data byte is
		// never mistaken for the -1 end marker.
		int l = read(oneByte, 0, 1);
		if (l == 1) {
			return oneByte[0] & 0xFF;
		} else {
			return l; // if -1 no more data, if 0 nothing happened
		}
	}
	
	static {
		// Only membership is checked; output order comes from the columns list, not from the order
		// of these additions.
		ALLOWED_COLUMNS.add(Header.ID);
		ALLOWED_COLUMNS.add(Header.HEX_EPC);
		ALLOWED_COLUMNS.add(Header.DEVICE_ID);
		ALLOWED_COLUMNS.add(Header.ANTENNA_PORT);
		ALLOWED_COLUMNS.add(Header.MUX_PORT);
		ALLOWED_COLUMNS.add(Header.MUX_PORT2);
		ALLOWED_COLUMNS.add(Header.READ_COUNT);
		ALLOWED_COLUMNS.add(Header.RSSI);
		ALLOWED_COLUMNS.add(Header.FREQ);
		ALLOWED_COLUMNS.add(Header.RF_PHASE);
		ALLOWED_COLUMNS.add(Header.DECODED_SKU);
		ALLOWED_COLUMNS.add(Header.DECODED_SERIAL);
		ALLOWED_COLUMNS.add(Header.UTC);
		ALLOWED_COLUMNS.add(Header.GPI1_STATE);
		ALLOWED_COLUMNS.add(Header.GPI2_STATE);
		ALLOWED_COLUMNS.add(Header.GPI3_STATE);
		ALLOWED_COLUMNS.add(Header.GPI4_STATE);
		ALLOWED_COLUMNS.add(Header.GPI5_STATE);
		ALLOWED_COLUMNS.add(Header.GPI6_STATE);
		ALLOWED_COLUMNS.add(Header.GPI7_STATE);
		ALLOWED_COLUMNS.add(Header.GPI8_STATE);
	}
}
