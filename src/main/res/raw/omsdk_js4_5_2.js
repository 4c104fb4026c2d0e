// omsdk_js4_5_2
