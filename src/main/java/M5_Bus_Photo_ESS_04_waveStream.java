import krister.Ess.Amplify;
import krister.Ess.AudioChannel;
import krister.Ess.AudioFile;
import krister.Ess.AudioInput;
import krister.Ess.AudioStream;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;
import processing.core.PImage;

public class M5_Bus_Photo_ESS_04_waveStream extends PApplet {

// throwing the photos with fading dots loaded from sound input.

int bufferSize;
int steps;
float limitDiff;
int numAverages=128;
float myDamp=0.1f;
float maxLimit;
float minLimit;
FFT myFFT;
AudioChannel myInput;
AudioChannel revInput;

PImage img;
PImage loading;

float thres=0.3f;
int freq=16;


Amplify myAmplify;

boolean startup=true;
boolean revMode=false;
int rev=0;
int fwd=0;

int ii=0;

AudioStream myStream;
AudioFile myFile;
boolean songDone;

int timer=0;

int arraySize = 30;
PImage[] pimage = new PImage[arraySize];

int n = 1;
int arrayCount = 0;

boolean loaded= false;



public void setup(){
	size(1023, 400);	
	loading=loadImage("loading.jpg");
	noStroke();	
}

public void draw(){
	
	if (startup){
		background(0);
		image(loading, 0,0);
		delay(400);
		loadStream();
	}
	
	// rev=1 makes the file switch happen once; rev later counts the closing fade frames.
	if (revMode && rev==0){
		synchronized(myFile){
		myFile.close();
		myFile.open("http://media.example/m5bus/m5reverse.mp3", myStream.sampleRate, 1);
		}
		thres=0.4f;
		freq=7;
		rev=1;
	}
	else {
		myFFT.getSpectrum(myStream);
		fwd++;
	}
	
	fill(255,0,0);
	stroke(255,0,0);
	// The red marker uses the same scale as the top bars, so a band crossing it exceeds thres.
	point(freq*steps, height/2*thres);

	drawSpec();
	drawSpec2();

// - handle the photo load or fly in ---------------

	if (timer>(300)&& loaded==false && arrayCount < 340 &&
			(myFFT.spectrum[freq]<thres|| myFFT.spectrum[freq+1]<thres|| myFFT.spectrum[freq+2]<thres||
				 myFFT.spectrum[freq+3]<thres|| myFFT.spectrum[freq+4]<thres|| myFFT.spectrum[freq+5]<thres||
				 myFFT.spectrum[freq+6]<thres|| myFFT.spectrum[freq+7]<thres|| myFFT.spectrum[freq+8]<thres||
				 myFFT.spectrum[freq+9]<thres|| myFFT.spectrum[freq+10]<thres) && revMode==false){	 
		loadSortPhotos(n, arrayCount);
		arrayCount=0;
	}

	if(myFFT.spectrum[freq]>thres|| myFFT.spectrum[freq+1]>thres|| myFFT.spectrum[freq+2]>thres||
			myFFT.spectrum[freq+3]>thres|| myFFT.spectrum[freq+4]>thres|| myFFT.spectrum[freq+5]>thres||
			myFFT.spectrum[freq+6]>thres|| myFFT.spectrum[freq+7]>thres|| myFFT.spectrum[freq+8]>thres||
			myFFT.spectrum[freq+9]>thres|| myFFT.spectrum[freq+10]>thres){

				if (revMode==false){
					// Each photo gets one of 340 slots across the window; with width 1023, n=100
					// lands at x=300 (integer division).
					image(pimage[arrayCount], n*width/340, 0);

					delay(30);
					arrayCount++;
					n++;
					loaded = false;
				}	
				else {
					drawReverse(n);
					n--;			
				}	
	}
		
	if (arrayCount>=arraySize && arrayCount<(340-1) &&revMode==false) {	// load the photos
					loadPhotos();
		}

	// After the last slot the show runs backwards, blacking out slots as n falls.
	if(n>=339){
		revMode=true;
	}

	if(n<=(1)&& revMode){
		
		// Twenty translucent black layers, 100 ms apart, fade the picture before exit.
		if (rev<20){
			fill (0,50);
			rect(0,0,width,height);
			delay(100);	
			rev++;
		}

		if(rev>=20){
			delay(3000);	
			exit();			
		}				
	}

	timer++;
} 

public void drawReverse(int index){	

	fill(0,200);
	rect(index*width/340, random(0,height/2), width/340, random(0,height));
}

public void drawSpec2() {		// draw the spectrum as bars from top and bottom

fill(timer,20);
for(int i=0; i<numAverages;i++){

	// if the vlue is above the threshold, fill red:	
	if (myFFT.spectrum[i]>thres ){
		fill(timer/2,0,0,5);
	} 
	else{
		fill(timer,5);
	}

	// draw the rectangles (vertical bar diagram of specs):
	rect(i*steps,0,steps, myFFT.spectrum[i]*height/2);
	rect(i*steps,height,steps,-1*myFFT.spectrum[i]*height/2);
	}
}

public void drawSpec() {	// draw the mirrored spectrum lines around the middle
for(int i=0; i<numAverages;i++){
	stroke(timer,10);

	float x1=i*steps;
	float x2=i*steps+steps;
	// The reversed index mirrors the spectrum left to right; y1 and y2 sit symmetrically above and
	// below the middle.
	float y1=height/2-myFFT.spectrum[numAverages-i-1]*height/2;
	float y2=height/2+myFFT.spectrum[numAverages-i-1]*height/2;
	
	line(x1,y1,x2,y1);
	line(x1,y2,x2,y2);
	}
}

public void loadPhotos(){
// 	load the photos
	for (int i=0; i<pimage.length; i++){
		// nf pads to five digits, so n=1 loads DSC00001.jpg through DSC00030.jpg.
		pimage[i]=loadImage("DSC"+nf(n+i,5)+".jpg");
		println("loading"+(n+i));
	}
	loaded=true;
	println("loaded");
	// Resetting timer makes the quiet-passage reload above wait another 300 frames.
	timer=0;
	arrayCount=0;
}

public void loadSortPhotos(int arrLnum, int currIndex){
// 	shift the unused photos to the front and load new ones behind them

	int newLdPtr = pimage.length - currIndex;

	arraycopy(pimage,currIndex,pimage,0,newLdPtr);
	for (int i=newLdPtr; i<newLdPtr + currIndex; i++){
		pimage[i]=loadImage("DSC"+nf(arrLnum+i,5)+".jpg");
		println("loading"+(arrLnum+i));
	}
	loaded=true;
	println("loaded");
	timer=0;
}


public void keyPressed(){
	
	if (keyCode==UP){

		thres+=0.01f;
	}
	if (keyCode==DOWN){

		thres-=0.01f;
	}
	if (keyCode==RIGHT){

		freq+=1;
	}
	if (keyCode==LEFT){

		freq-=1;
	}

	if (key=='r'){
		if (revMode==false){
			revMode=true;
		}
		else {		
			revMode=false;
		}
	}

	// freq is kept between 1 and numAverages-11 (draw reads up to freq+10); thres has no bounds.
	freq=constrain(freq,1, numAverages-11);
	
	println("thres"+thres);
	println("freq"+freq);
}

public void loadStream() {
	loadPhotos();

	Ess.start(this);

	myFile=new AudioFile("http://media.example/m5bus/m5noiseless4.mp3", 0, 1);

	myStream = new AudioStream(32768);
	myStream.sampleRate(32768.0f);
	myStream.start();

	// make new fft object with 2^8 bufferSize
	myFFT = new FFT(256);
	// set the (de)amplification limits to work with
	minLimit=0.005f;
	maxLimit=0.05f;
	myFFT.limits(minLimit, maxLimit);
	// set the damping
	myFFT.damp(myDamp);
	// set the number of averages
	myFFT.averages(numAverages);
	// how wide to draw the bars
	steps=(width+10)/numAverages;
	
// default values for paramaters.
	thres=0.15f;
	freq=8;
	startup=false;
}



public void audioStreamWrite(AudioStream stream) {      // My audiostream is supplying waveforms

// Read the data from file and put it in mystream

	synchronized(myFile){
	if (myFile.read(myStream) == 0) {			// if the end of the file is reached
		myFile.close();								// close the file and start again
	myFile.open(revMode ? "http://media.example/m5bus/m5reverse.mp3" : "http://media.example/m5bus/m5noiseless4.mp3", myStream.sampleRate, 1);
		myFile.read(myStream);
	}
	}
}

public void audioInputData(AudioInput input) {
	if(revMode){
	myFFT.getSpectrum(revInput);
	}
	else {
		myFFT.getSpectrum(myInput);
	}
}


public void stop() {
	Ess.stop();
	super.stop();
}

	static public void main(String args[]) {
		PApplet.main(new String[] { "M5_Bus_Photo_ESS_04_waveStream" });
	}
}
