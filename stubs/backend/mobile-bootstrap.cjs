// Stand-in for the bundled backend's entry point: reads the config file that the app names and
// starts server.js on 127.0.0.1:8876 with its token.
'use strict';
const fs = require('fs');
const path = require('path');

const config = JSON.parse(fs.readFileSync(process.argv[2], 'utf8'));
require(path.join(__dirname, 'server.js'))(config.token).on('error', (error) => {
  console.error(error.message);
  process.exit(1);
});
