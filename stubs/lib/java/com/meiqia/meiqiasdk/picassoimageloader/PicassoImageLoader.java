// Stand-in for the chat SDK's Picasso image loader: the loader handed to MQConfig.init. The stand-in
// chat screen shows no images, so it carries nothing.
package com.meiqia.meiqiasdk.picassoimageloader;

public class PicassoImageLoader {
}
