/*
 * Estimates a JPEG's quality from its first quantization tables. It checks the SOI bytes, walks
 * markers, skips unrelated segments, and turns each DQT table into 100 minus the mean of its 63 AC
 * entries. Tables 0–2 are then combined with a penalty for differences between them, and the
 * result is never below 20.
 */
package com.calroren.jpegoptimizer;

import java.io.IOException;
import java.io.InputStream;

public class JPEGQuality
{

  int mQuality = 0;

  public int getQuality() {
    return mQuality;
  }

  public JPEGQuality(InputStream stream) {
    try {
      ProcessJPEG(stream);
    } catch (IOException e) {
      mQuality = 100;
    }
  }

  /**
   * Skips to 0xFF, past fill 0xFF bytes and past stuffed 0xFF00 pairs, then returns 0xFF00 plus
   * the code: FF DB gives 65280+219 = 65499. Returns 0 at end of stream or on error.
   */
  int ReadJpegMarker(InputStream f)
  {
    int   c;

    try
    {
      do
      {
        do{
          c=f.read();
          if( c<0 ) return 0; // end of stream
        }while( c!=0xff );

        do{
          c=f.read();
          if( c<0 ) return 0; // end of stream
        }while( c==0xff );
      }while( c==0 );
    }
    catch(IOException e)
    {
      return 0;
    }

    return (c+256*0xff);
  }


  int ProcessJPEG(InputStream f) throws IOException
  {
    int[] bytes=new int[15];
    int   marker,i;
    int   Ls,Lq,Pq,Tq;

    float Q[]={0,0,0};
    float Qsum;

    for(i=0; i<2; i++)
    {
      bytes[i]=f.read();
    }

    if(bytes[0]!=0xff || bytes[1]!=0xd8)
    {
      mQuality = 100;
      return(1);  //not jpeg
    }

    marker=ReadJpegMarker(f);

    while(true)
    {
      if(marker==0) //Means eof
      {
        // Reaching the end without a usable table gives 20.
        mQuality = 0;
        if(mQuality<20) mQuality=20;
        return(0);
      }

      Ls=f.read()*256+f.read()-2;

      if(Ls<0) Ls=0;

      switch(marker)
      {
        case 65499:  //means FFDB
        {
          Lq=Ls%65;

          while(Ls>0)
          {
            bytes[0]=f.read();
            --Ls;
            Tq=(bytes[0]&0x0F);
            Pq=((bytes[0]&0xF0)/16);
            i=0;
            Qsum=0;

            while(Ls>0 && i<64)
            {
              bytes[0]=f.read();
              --Ls;
              if(i!=0) Qsum+=(float)bytes[0];
              i++;
            }

            if(Tq<3)
            {
              // The entry at index 0 (DC) is skipped; an AC mean of 10 gives 90. Missing higher
              // tables inherit this value.
              Q[Tq]=100-Qsum/(i-1);

              for(int j=Tq+1; j<3; j++)
                Q[j]=Q[Tq];
            }

            if(Tq>0)
            {
              // Runs once a table with Tq above 0 is read: the mean of the three plus 0.49 times
              // each gap from table 0, rounded and raised to at least 20.
              float K=Math.abs(Q[0]-Q[1])*0.49f+Math.abs(Q[0]-Q[2])*0.49f;
              mQuality = (int)((Q[0]+Q[1]+Q[2])/3.0f+K+0.5f);
              if(mQuality<20) mQuality=20;
              return(0);
            }
          }
        }
        break;

        default:
          f.skip(Ls);
      }


      marker=ReadJpegMarker(f);
    }
  }
}
