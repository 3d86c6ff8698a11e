/*
 * Copies or re-encodes the video track of a media source into an MPEG-4 file, optionally trimmed
 * to a start and end time and resized, and then copies the audio track after it. Callers set the
 * fields through the setters and then call start(), which runs resampleVideo on a worker thread
 * and waits for it. When the required size equals the input size, both tracks are remuxed sample
 * by sample through readAndWriteTrack. Otherwise the video is decoded onto an OutputSurface, drawn
 * onto the encoder's InputSurface and encoded as AVC, and the muxer starts once the encoder's
 * format is known. The first video timestamp that is kept becomes the audio start time, so both
 * tracks begin together.
 */
package com.melmero.reflective;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;

public class VideoResampler {

	/**
	 * Used both to create the encoder and to build the output video formats.
	 */
	private static final String MIME_TYPE = "video/avc";	// AVC
	/**
	 * Timeout in microseconds for every dequeue call, kept short so the loop keeps switching
	 * between feeding the decoder and draining the codecs.
	 */
	private static final int TIMEOUT_USEC = 2500;

	private String mOutputFileName;
	private String mInputUri;
	private String mId;
	/**
	 * Default output size, replaced by setResolution or, when auto size is set, by the value
	 * derived in resampleVideo.
	 */
	private int mWidth = 1280;
	private int mHeight = 720;
	/**
	 * -1 turns auto sizing off; any other value becomes the longer side of the output.
	 */
	private int mAutoSize = -1;
	/**
	 * Bits per second given to the encoder; the copy path ignores it.
	 */
	private int mBitRate = 6144000;
	/**
	 * Start and end are in microseconds and are compared with sample presentation times. A start
	 * of 0 or less means no trim; the copy path treats a negative end as no end, while the
	 * re-encode path applies only a positive end.
	 */
	private long mStartTime = -1;
	private long mEndTime = -1;

	private final String TAG = getClass().getSimpleName();

	/*
	 ****************************************************************************
	 *     MEMBER METHODS
	 ****************************************************************************
	 */
	
	public VideoResampler() {};

	/**
	 * Keys the progress reports; a null or empty id turns them off.
	 */
	public void setId(String id) {
		mId = id;
	}
	
	/**
	 * Parsed as a Uri and opened through the app context by both the extractor and the metadata
	 * retriever.
	 */
	public void setInputUri(String uri) {
		mInputUri = uri;
	}

	public void setOutputFileName(String name) {
		mOutputFileName = name;
	}

	/**
	 * Rounds each side to the nearest multiple of 16, with halves rounded up: 1000x562 gives 62.5
	 * → 63 → 1008 and 35.125 → 35 → 560.
	 */
	public void setResolution(int width, int height) {
		mWidth = (int) Math.round((width / 16.0)) * 16;
		mHeight = (int) Math.round((height / 16.0)) * 16;
	}

	// Automatically sets the height and width according to masterDimension whilst
	// preserving aspect ratio.
	public void setAutoSize(int masterDimension) {
		// Applied only inside resampleVideo, once the input size is known. For a 1920x1080 input
		// and 640, the height is round(640/1.778) = 360, which setResolution turns into 368 (22.5
		// rounds up to 23), so the output is 640x368.
		mAutoSize = masterDimension;
	}

	public void setBitRate(int bitRate) {
		mBitRate = bitRate;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	/**
	 * Blocks the caller until the worker thread ends, then rethrows any exception that
	 * resampleVideo raised there. If no video track is found, the method returns normally and no
	 * output file is created.
	 */
	public void start() throws Exception {		
		VideoResampleWrapper wrapper = new VideoResampleWrapper();
		Thread th = new Thread(wrapper, "VideoResampleWrapper");
		th.start();
		th.join();
		if (wrapper.mException != null) {
			throw wrapper.mException;
		}		
	}

	/**
	 * Finds the first audio or video encoded track in the extractor
	 * @param extractor The media extractor associated with video file
	 * @param audio If true, finds audio, otherwise, finds video track
	 * @return The index associated with the found track
	 */
	private int findTrack(MediaExtractor extractor, boolean audio) {

		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			// Matches by MIME prefix, so when several tracks match, their order in the container
			// decides which one is returned.
			String s = format.getString(MediaFormat.KEY_MIME);
			if (audio) {
				if (s.startsWith("audio/")) {
					return i;
				}
			} else {
				if (s.startsWith("video/")) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Reports progress as a percentage of the duration, capped at 100. For example, pts 3,000,000
	 * with duration 12,000,000 gives 25. Nothing is sent when the id is empty or the duration is
	 * 0.
	 */
	private void updateProgress(final long duration, final long pts) {
		if(!TextUtils.isEmpty(mId) && duration > 0) {
			// Multiplying before dividing keeps integer precision; both operands are long, so the
			// product does not pass through int.
			final int prog = (int) (100 * pts / duration);
			Utils.runOnUIThread(new Runnable() {
				public void run() {
					ProgressManager.setProgress(mId, Math.min(prog, 100));
				}
			});
		}
	}
	
	/**
	 * Copies one track unchanged from the extractor to the muxer, from the sync sample at or
	 * before inputStartTime up to inputEndTime. It returns the timestamp of the first sample read
	 * when a start time is given, and -1 otherwise. It selects the track on entry and unselects it
	 * on exit.
	 */
	private long readAndWriteTrack(MediaExtractor extractor, MediaMuxer muxer,  int bufferSize, BufferInfo bufferInfo, long inputStartTime, long inputEndTime, int inputTrack, int outputTrack, long duration){
		
		boolean inputDone = false;
		// Starting below zero lets a first sample with timestamp 0 pass the strictly increasing
		// check.
		long previousPts = -100;
		long firstPts = -1;
		
		//Select the input track before reading from it
        extractor.selectTrack(inputTrack);

        // Seeking to the previous sync sample means the first sample written can come before
        // inputStartTime; firstPts records its real time for the caller.
        if(inputStartTime > 0){
        	extractor.seekTo(inputStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }else{
        	extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        
        // One direct buffer is reused for every sample, so bufferSize must fit the largest one.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

        while (!inputDone) {

            boolean eof = false;
            // Samples from other selected tracks are skipped with advance rather than written.
            int index = extractor.getSampleTrackIndex();
            if (index == inputTrack) {
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                // A negative size from readSampleData means the track has no more samples.
                if (bufferInfo.size < 0) {
                	bufferInfo.size = 0;
                    eof = true;
                }
                else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                }
                if(bufferInfo.size > 0 && !eof){
	                if(inputStartTime > 0 && firstPts == -1){
	                	firstPts = bufferInfo.presentationTimeUs;
	                }	                
	                // The first sample at or after the end time is not written, and reading stops.
	                if (inputEndTime >= 0 && bufferInfo.presentationTimeUs >= inputEndTime) {
	                    eof = true;
	                }
	                else {
	                	// A sample whose timestamp is not greater than the last one written is
	                	// dropped, so the timestamps written are strictly increasing.
	                	if(bufferInfo.presentationTimeUs > previousPts){
		                	bufferInfo.offset = 0;
		                    bufferInfo.flags =  extractor.getSampleFlags();
		                    muxer.writeSampleData(outputTrack, buffer, bufferInfo);
		                    previousPts = bufferInfo.presentationTimeUs;
		    				// Audio calls pass a duration of 0, so only video reports progress.
		    				updateProgress(duration, previousPts);
	                	}
	                }
                }
                if (!eof) {
                	extractor.advance();
                } else {
                	inputDone = true;
                }
            }
            else if (index == -1) { //End of stream
                inputDone = true;
            }
            else {
                extractor.advance();
            }
        }

        //Finished reading and writing, so unselect input tracks
        extractor.unselectTrack(inputTrack);		
        
        return firstPts;
	}

	/*
	 ****************************************************************************
	 *     REFRAMING (MediaMuxer)
	 ****************************************************************************
	 */
	
	private void resampleVideo() throws Exception {

		// Owns the extractor and the muxer and releases both in the outer finally, whichever path
		// runs.
		MediaExtractor videoExtractor = null;
		MediaMuxer muxer = null;
		boolean muxerStarted = false;
		long newStartTime = mStartTime;
		try {
			
			videoExtractor = new MediaExtractor();
			videoExtractor.setDataSource(App.getAppContext(), Uri.parse(mInputUri), null);
			int videoTrackIndex = findTrack(videoExtractor, false);
			if(videoTrackIndex == -1){
				Log.e(TAG,"No video track found");
				return;
			}
			videoExtractor.selectTrack(videoTrackIndex);
			
			MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
			
			int inputWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
			int inputHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
			// Stays 0 when the format has no duration, which turns progress off.
			long duration = 0;
			try{
				duration = videoFormat.getLong(MediaFormat.KEY_DURATION);
			}catch(Exception e){}
			
			if(mAutoSize != -1){								
				double aspectRatio = inputWidth / (double)inputHeight;
				int mw = mAutoSize;				
				int mh = mAutoSize;
				if(aspectRatio > 1){ //width>height
					mh = (int) Math.round((mAutoSize / aspectRatio));
				}else{ //height>width
					mw = (int) Math.round((mAutoSize * aspectRatio));
				}
				setResolution(mw, mh);
			}

			//Look up the audio track format
			int audioTrackIndex = findTrack(videoExtractor, true);
			MediaFormat audioFormat = null;
			// Reads the audio format and then restores the selection, so only the video track
			// stays selected.
			if(audioTrackIndex != -1){
				videoExtractor.unselectTrack(videoTrackIndex);
				videoExtractor.selectTrack(audioTrackIndex);
				audioFormat = videoExtractor.getTrackFormat(audioTrackIndex);
				videoExtractor.unselectTrack(audioTrackIndex);
				videoExtractor.selectTrack(videoTrackIndex);
			}
				
			int reqWidth = mWidth;
			int reqHeight = mHeight;
			//We need to rotate if angle is 90 or 270
            MediaMetadataRetriever m = new MediaMetadataRetriever();
            String rotation = null;
            try{
            	m.setDataSource(App.getAppContext(), Uri.parse(mInputUri));
            	rotation = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            } finally {
            	m.release();
            }
            // The rotation comes from metadata. At 90 or 270, the requested width and height are
            // swapped to compare against the coded size. A 1280x720 stream rotated by 90 with a
            // requested size of 720x1280 therefore takes the copy path.
            int r = rotation != null ? Integer.parseInt(rotation) : 0;				
			if(r == 90 || r == 270){
				reqWidth = mHeight;
				reqHeight = mWidth;
			}
			
			//Create the mux-out put file
			muxer = new MediaMuxer(mOutputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			
			//Define the max buffer size we're going to use
			int bufferSize = inputWidth * inputHeight * 4; 
			// Uses the format's max-input-size when present; otherwise it falls back to
			// width×height×4 bytes.
			if (videoFormat.containsKey("max-input-size")) {
				bufferSize = videoFormat.getInteger("max-input-size");
			}
			
			//Does audio have a max size set?
			int audioBufferSize = 64*1024;
			// Audio samples get 64 KiB unless the audio format gives its own max-input-size.
			if(audioTrackIndex != -1){
				if (audioFormat.containsKey("max-input-size")) {
					audioBufferSize = audioFormat.getInteger("max-input-size");
				}
			}
			
			// A single BufferInfo is shared by every read and dequeue below, and each call
			// overwrites it.
			BufferInfo bufferInfo = new BufferInfo();
			//Input & output are same, so just copy
			if(reqWidth == inputWidth && reqHeight == inputHeight){				
				
				// Copy path: every track must be added with its input format before muxer.start.
				int videoTrackIndexOut = muxer.addTrack(videoFormat); //Setup the muxer to receive the video in the input format
				int audioTrackIndexOut = -1;
				if(audioTrackIndex != -1){
					audioTrackIndexOut = muxer.addTrack(audioFormat);
				}
				muxer.start(); //Muxer can receive data now
				muxerStarted = true;
				
				//Write video
				long audioStartTime = newStartTime;
				// Video is written first. Its first kept timestamp, which is the sync sample
				// before mStartTime, replaces mStartTime as the audio start.
				long pts = readAndWriteTrack(videoExtractor, muxer, bufferSize, bufferInfo, mStartTime, mEndTime, videoTrackIndex, videoTrackIndexOut, duration);
				if(pts != -1){
					audioStartTime = pts;
				}
				
				//Write audio
				if(audioTrackIndex != -1 && audioTrackIndexOut != -1){
					// Passing a duration of 0 keeps audio from reporting progress.
					readAndWriteTrack(videoExtractor, muxer, audioBufferSize, bufferInfo, audioStartTime, mEndTime, audioTrackIndex, audioTrackIndexOut, 0);
				}
				// Returning still runs the outer finally, which stops and releases the muxer.
				return;
			}
			
			//Seek video track to clip start
			if(mStartTime > 0){
				// Seeks to the sync sample before the start; frames before mStartTime are decoded
				// but not rendered.
				videoExtractor.seekTo(mStartTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}else{
				videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}

			MediaCodec encoder = null;
			MediaCodec decoder = null;
			InputSurface inputSurface = null;
			OutputSurface outputSurface = null;
			int audioTrackIndexOut = -1;
			try {
				// The encoder format uses surface input, a fixed 25 fps and a keyframe interval of
				// 2 seconds.
				MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, reqWidth, reqHeight);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
				
				encoder = MediaCodec.createEncoderByType(MIME_TYPE);
				encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);	
				// The encoder's input surface is wrapped and made current before the decoder is
				// set up; rendered frames reach the encoder through it.
				inputSurface = new InputSurface(encoder.createInputSurface());
				inputSurface.makeCurrent();
		        encoder.start();
		        
				//Create a decoder for the incoming video
				decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
				outputSurface = new OutputSurface(0);
				// The decoder renders into OutputSurface's Surface instead of returning pixel data
				// in buffers.
				decoder.configure(videoFormat, outputSurface.getSurface(), null, 0);
		        decoder.start();
		        
		        boolean inputDone = false;
		        boolean outputDone = false;
		        boolean decoderDone = false;
		        
		        // Stays -1 until the video track is added. The muxer is started exactly once, from
		        // either the format-changed branch or the codec-config branch, whichever sees -1
		        // first.
		        int encodedTrackIndex = -1;
		        long firstPts = -1;
		        // Each pass feeds at most one sample to the decoder, then drains the encoder and
		        // the decoder until both would block.
		        while(!outputDone){

		        	//Feed the decoder until input is done
		            if (!inputDone) {
		            	
		            	int index = videoExtractor.getSampleTrackIndex();
		            	if (index == videoTrackIndex) {

		        			int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
			        		if (inputBufIndex >= 0) {

			        			ByteBuffer inputBuf = decoder.getInputBuffer(inputBufIndex);
			        			int chunkSize = videoExtractor.readSampleData(inputBuf, 0);
			        			
			        			// A negative chunk size queues an empty buffer carrying the
			        			// end-of-stream flag.
			        			if (chunkSize < 0) {
			        				decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			        				inputDone = true;
			        			}
			        			else {
									decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, videoExtractor.getSampleTime(), 0);
									videoExtractor.advance();
			        			}
			        		}
		            	}
		            	else if (index == -1) { //End of stream
		            		
			        		// No sample is left, so end of stream is queued as soon as an input
			        		// buffer is free.
			        		int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
			        		if (inputBufIndex >= 0) {
								decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								inputDone = true;
			        		}	            		
		            	}                        
		            }

		            //Drain the encoder and the decoder
		            boolean decoderOutputAvailable = !decoderDone;
		            boolean encoderOutputAvailable = true;	
	            	// The encoder is polled first; any result other than try-again restarts the
	            	// loop, so encoder output is drained before the decoder is asked for more
	            	// frames.
	            	while (decoderOutputAvailable || encoderOutputAvailable) {

		            	int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
		            	if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
		            		encoderOutputAvailable = false;            
		                } 
		            	else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		                	//Nothing to do
		                } 
		            	else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		                    MediaFormat newFormat = encoder.getOutputFormat();
		                    // Adds the video track, and the audio track if there is one, then
		                    // starts the muxer with the encoder's reported format.
		                    if(encodedTrackIndex == -1){
		                    	encodedTrackIndex = muxer.addTrack(newFormat);
		                    	if(audioTrackIndex != -1){
		                    		audioTrackIndexOut = muxer.addTrack(audioFormat);
		                    	}
		                    	muxer.start();
		                    	muxerStarted = true;
		                    }
		                } 
		            	else if (encoderStatus < 0) {
			               throw new RuntimeException("Unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
		                } 
		            	else { // encoderStatus >= 0
		            		
		                    ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
		                    if (encodedData == null) {
		                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
		                    }

		                    // Buffers of 0 or 1 byte are neither parsed nor written.
		                    if (bufferInfo.size > 1) {
		                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
		                        	
		                            // If a codec-config buffer arrives before the muxer has a
		                            // track, it is split at the last 00 00 00 01 start code into
		                            // csd-0 and csd-1. For a 30-byte buffer whose last start code
		                            // ends at index 18, sp = 18: csd-0 gets bytes 0–14 and csd-1
		                            // gets bytes 15–29. Both parts keep their start codes.
		                            if (encodedTrackIndex == -1) {

		                                //Get sps and pps
		                                ByteBuffer bb = null;
		                                ByteBuffer csd0 = null, csd1 = null;
		                               
		                                byte[] outData = new byte[bufferInfo.size];
		                                bb = encodedData;
		                                								
		                                bb.limit(bufferInfo.offset + bufferInfo.size);
		                                bb.position(bufferInfo.offset);
		                                bb.get(outData);
		                                
		                                //Find the last start code
		                                int sh = 3;
		                                int sp = -1;
		                                // The scan stops above index 3, so a start code only at
		                                // the very beginning leaves sp at -1 and no csd buffers
		                                // are set.
		                                for( int i = bufferInfo.size - 1; i >= 0 && i > sh; i-- )
		                                {
		                                    if( outData[i] == 1 && outData[i - 1] == 0 && outData[i - 2] == 0 && outData[ i - 3 ] == 0 )
		                                    {
		                                        sp = i;
		                                        break; 
		                                    }
		                                }
		                                
	                                    if( sp >= 3 )
	                                    {
	                                    	csd0 = ByteBuffer.allocate( sp - 3 );
	                                    	csd1 = ByteBuffer.allocate( bufferInfo.size - sp + 3 );
                                            
	                                    	csd0.put( outData, 0, sp - 3 ).position( 0 );
	                                    	csd1.put( outData, sp - 3, bufferInfo.size - ( sp - 3 ) ).position( 0 );
	                                    }

	                                    MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_TYPE, reqWidth, reqHeight);
	                                    if( csd0 != null && csd1 != null )
	                                    {
	                                    	outputFormat.setByteBuffer("csd-0", csd0);
	                                    	outputFormat.setByteBuffer("csd-1", csd1);
	                                    }
	                                    
		            	        		encodedTrackIndex = muxer.addTrack(outputFormat);
		            	        		if(audioTrackIndex != -1){
		            	        			audioTrackIndexOut = muxer.addTrack(audioFormat);
		            	        		}
		            	        		muxer.start();	 
		            	        		muxerStarted = true;
		                            }
		                            // Zeroing the size keeps the config data from being written as
		                            // a sample.
		                            bufferInfo.size = 0;
		                        }
		                    }
		                    if (bufferInfo.size > 1) {
		                        muxer.writeSampleData(encodedTrackIndex, encodedData, bufferInfo);
		                    }
		                    
		                    // The encoder's end-of-stream flag ends the outer loop once its buffer
		                    // is handled.
		                    outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
		                    encoder.releaseOutputBuffer(encoderStatus, false);
		                }
		            	if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
		                    //Continue immediately if the encoder produces more output
		                    continue;
		                }
		            	
		            	if (!decoderDone) {
		            		
			            	int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);	            
				            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				            	decoderOutputAvailable = false;	        
				            } 
				            else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				            	//Nothing to do
				            } 
				            else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				            	decoder.getOutputFormat();
				            } 
				            else if (decoderStatus < 0) {
				                throw new RuntimeException("Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
				            } 
				            else { //decoderStatus >= 0
				            	
				            	// Empty decoder buffers are never rendered.
				            	boolean doRender = bufferInfo.size != 0;
				            	
				            	//Stop once mEndTime is reached
				            	if(mEndTime > 0 && bufferInfo.presentationTimeUs >= mEndTime){
				            		bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;			            		
				            		inputDone = true;
				            		doRender = false;			            		
				            		decoderDone = true;
				            	}
				            	
				            	// Frames before mStartTime are released without rendering. The
				            	// first frame at or after it fixes firstPts, which later sets the
				            	// audio start.
				            	if (mStartTime > 0 && firstPts == -1) { //Skip frames before the requested start time
				            		if (bufferInfo.presentationTimeUs < mStartTime) {
				            			doRender = false;
				            		} else {
				            			firstPts = bufferInfo.presentationTimeUs;		            			
				            		}
				            	}

				            	// Releasing with render set to true sends the frame to the output
				            	// surface, and awaitNewImage then waits for it.
				            	decoder.releaseOutputBuffer(decoderStatus, doRender);	
				            	
				            	if (doRender) {

					            	boolean errorWait = false;
					                try {
					                	// If the wait fails, the frame is logged and skipped
					                	// instead of ending the encode.
					                	outputSurface.awaitNewImage();
					                } catch (Exception e) {
					                	errorWait = true;
					                	Log.e(TAG,e.toString(),e);
					                }

					                if (!errorWait) {

					                	outputSurface.drawImage();
						                // The microsecond timestamp is multiplied by 1000,
						                // converting it to nanoseconds for the encoder's surface.
						                inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
						                inputSurface.swapBuffers();					                
						                updateProgress(duration, bufferInfo.presentationTimeUs);
					                }
				            	}
				            	// Decoder end of stream becomes encoder end of input, which leads
				            	// to the encoder's own end-of-stream flag.
				            	if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				                    //Decoder reached the end of the stream, so signal it to the encoder
				                    encoder.signalEndOfInputStream();			                    	
				                    decoderOutputAvailable = false;
				            	}		               
				            }
		            	}
	                }
		        }
		        
		        // Without a trimmed start, newStartTime keeps mStartTime.
		        if(firstPts != -1){
		        	newStartTime = firstPts;
		        }
		        // Unselecting video lets the audio copy read only audio samples.
		        videoExtractor.unselectTrack(videoTrackIndex);
			}
			finally{
		        // Surfaces are released before the codecs are stopped, and this runs even when
		        // encoding throws.
		        if (outputSurface != null) {
		        	outputSurface.release();
		        }
		        if (inputSurface != null) {
		        	inputSurface.release();
		        }
		        if (decoder != null) {
		        	decoder.stop();
		        	decoder.release();
		        }
		        if (encoder != null) {
		        	encoder.stop();
		        	encoder.release();
		        }
			}

			//Write audio
			if(audioTrackIndex != -1 && audioTrackIndexOut != -1){
				// Audio is copied only after encoding finishes and only if its track was added
				// before muxer.start. It starts from the first rendered video timestamp.
				readAndWriteTrack(videoExtractor, muxer, audioBufferSize, bufferInfo, newStartTime, mEndTime, audioTrackIndex, audioTrackIndexOut, 0);
			}
		}
		finally{
			if (videoExtractor != null) {
				videoExtractor.release();
			}
			// The muxer is stopped here if it was started and released on every path, including the
			// early copy-path return.
			if(muxer != null){
				if(muxerStarted){
					muxer.stop();
				}
				muxer.release();
			}
		}
		
	}

	/**
	 * Runs resampleVideo on the worker thread and keeps its exception for start().
	 */
	private class VideoResampleWrapper implements Runnable {

		private Exception mException;
		@Override
		public void run() {
			try {
				resampleVideo();
			} catch (Exception e) {
				// The exception is stored rather than thrown. start() reads it after join, which
				// makes this write visible to the calling thread.
				mException = e;
			}
		}
	}
}
